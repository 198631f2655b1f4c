/*
 * Lookup tables filled while reading a plan's protection groups: VM key to VM ref, VM ref to
 * details, and group to name.
 */
package com.vmware.srm.client.plans.vms.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

public class RecoveryPlanVmsData {
   public Map<String, ManagedObjectReference> vmIdentityToPvm = new HashMap<>();
   public Map<ManagedObjectReference, PlanVmInfo> vmRefToVmInfo = new HashMap<>();

   public Map<ManagedObjectReference, String> groupToName = new HashMap<>();
}
