/*
 * Supplies ProtectedVmsMutator with the request data and a modification that sets one final power
 * state, derived from the requested startup action, on every retrieved VM setting.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigureData;
import com.vmware.srm.client.plans.vms.settings.data.ProtectedVmsReconfigureStartupActionData;
import com.vmware.srm.client.plans.vms.settings.data.StartupAction;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;

public class ProtectedVmsStartupActionMutator extends ProtectedVmsMutator {

   private ProtectedVmsReconfigureStartupActionData _data;

   public ProtectedVmsStartupActionMutator(ProtectedVmsReconfigureStartupActionData data, SrmServersView view) {
      super(view);
      _data = data;
   }

   @Override
   protected ProtectedVmsReconfigureData getData() {
      return _data;
   }

   @Override
   protected VmSettingsMapping modifySetting(VmSettingsMapping settingMapping) {
      // StartupAction.convertToVmFinalPowerState maps the requested action to the stored power
      // state. The mapping is mutated in place and returned, so its other settings are sent back
      // as retrieved.
      settingMapping.getSettings().setFinalPowerState(StartupAction.convertToVmFinalPowerState(_data.getStartupAction()));
      return settingMapping;
   }
}
