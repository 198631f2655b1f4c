/*
 * Applies the wizard's HBR changes to an existing group by editing the fetched settings in place.
 * The associated VM list becomes the current VMs plus those to add, minus those to remove, and the
 * name and description come from the spec.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.HbrGroupReconfigureSpec;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * ReconfigureVmGroupTask for HBR protection group
 * <p>
 * Merges the current set of associated vms from current settings with the new settings from
 * wizard changes and reconfigures the group
 * </p>
 */
public class ReconfigureHbrGroupTask extends ReconfigureVmGroupTask {

   private HbrGroupReconfigureSpec _spec;

   public ReconfigureHbrGroupTask(VmProtectionGroup group, HbrGroupReconfigureSpec spec) {
      super(group);
      _spec = spec;
   }

   @Override
   protected VmProtectionGroup.Settings updateSettings(VmProtectionGroup.Settings currentSettings) {
      GroupSettings hbrGroupSettings = (GroupSettings) currentSettings.providerSettings;
      // A set drops duplicates, so a VM already associated and also listed to add appears once;
      // the original array order is not kept.
      Set<ManagedObjectReference> associatedVms = new HashSet<>();
      if (ArrayUtils.isNotEmpty(hbrGroupSettings.associatedVm)) {
         associatedVms.addAll(Arrays.asList(hbrGroupSettings.associatedVm));
      }
      if (_spec.getVmsToAddOnReconfigure() != null) {
         associatedVms.addAll(Arrays.asList(_spec.getVmsToAddOnReconfigure()));
      }
      // Removal runs after the additions, so a VM in both lists ends up removed. Example: current
      // {A, B}, add {C}, remove {B, C} gives {A}.
      associatedVms.removeAll(Arrays.asList(_spec.getVmsToRemoveOnReconfigure()));
      hbrGroupSettings.associatedVm = associatedVms.toArray(new ManagedObjectReference[associatedVms.size()]);
      currentSettings.name = _spec.getName();
      currentSettings.description = _spec.getDescription();
      currentSettings.providerSettings = hbrGroupSettings;
      return currentSettings;
   }
}
