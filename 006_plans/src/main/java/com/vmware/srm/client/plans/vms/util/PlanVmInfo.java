/*
 * Mutable record for one VM of a plan. SppgVmsUtil.processSppg fills it from a protection group's
 * VM info entry.
 */
package com.vmware.srm.client.plans.vms.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PlanVmInfo {

   public String vmIdentity;

   public String vmName;

   public ManagedObjectReference groupRef;

   public boolean isTemplate = false;

   public ManagedObjectReference protectedVmRef;

   public boolean migrationSupported = false;

   public ManagedObjectReference vmRef;

}
