package com.vmware.srm.client.plans.vms.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds data from Managed Object needed for UI display.
 */
public class VmData {
   /**
    * Fields are filled directly. isTemplate stays false when the property is absent.
    */
   public ManagedObjectReference vmRef;
   public ManagedObjectReference protectedVmParentRef;
   public String name;
   public boolean isTemplate;
}
