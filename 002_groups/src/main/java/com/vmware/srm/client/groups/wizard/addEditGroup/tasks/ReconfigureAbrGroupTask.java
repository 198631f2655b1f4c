/*
 * Applies the wizard's ABR settings to an existing group: the current settings fetched by
 * ReconfigureVmGroupTask are edited in place, with the datastores replaced by the spec's list and
 * the name and description overwritten.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.AbrGroupReconfigureSpec;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupSettings;

/**
 * ReconfigureVmGroupTask for ABR protection group
 * <p>
 * Reconfigures the name, description and datastores of the group
 * </p>
 */
public class ReconfigureAbrGroupTask extends ReconfigureVmGroupTask {

   private AbrGroupReconfigureSpec _spec;

   public ReconfigureAbrGroupTask(VmProtectionGroup group, AbrGroupReconfigureSpec spec) {
      super(group);
      _spec = spec;
   }

   @Override
   protected VmProtectionGroup.Settings updateSettings(VmProtectionGroup.Settings currentSettings) {
      // Assumes the provider settings are ABR group settings; any other type fails the cast and
      // with it the reconfigure step.
      GroupSettings abrGroupSettings = (GroupSettings) currentSettings.providerSettings;
      abrGroupSettings.datastore = _spec.getDatastores();
      currentSettings.name = _spec.getName();
      currentSettings.description = _spec.getDescription();
      currentSettings.providerSettings = abrGroupSettings;
      return currentSettings;
   }
}
