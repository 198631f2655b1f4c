/*
 * Supplies ProtectedVmsMutator with the request data and a modification that writes one recovery
 * priority into every retrieved VM setting.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigureData;
import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigurePriorityData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;

public class ProtectedVmsPriorityMutator extends ProtectedVmsMutator {

   private ProtectedVmsReconfigurePriorityData _data;

   public ProtectedVmsPriorityMutator(ProtectedVmsReconfigurePriorityData data, SrmServersView view) {
      super(view);
      _data = data;
   }

   @Override
   protected ProtectedVmsReconfigureData getData() {
      return _data;
   }

   @Override
   protected VmSettingsMapping modifySetting(VmSettingsMapping settingMapping) {
      // Every mapping gets the same value converted by PriorityGroup.getIntValue; the mapping is
      // changed in place and the same object is returned for the update call.
      settingMapping.getSettings().setRecoveryPriority(PriorityGroup.getIntValue(_data.getPriority()));
      return settingMapping;
   }
}
