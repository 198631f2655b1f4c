package com.vmware.srm.client.plans.vms.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple POJO holding the protected VMs of a recovery plan and the names of their groups.
 */
public final class RecoveryPlanProtectedVmsData {
   public boolean remoteConnected = false;

   /**
    * Null until set. SppgVmsUtil assigns the plan data's groupToName map itself.
    */
   public Map<ManagedObjectReference, String> groupsToNames;

   public Map<String, VmData> vmIdsToProtectedVmData = new HashMap<>();
}
