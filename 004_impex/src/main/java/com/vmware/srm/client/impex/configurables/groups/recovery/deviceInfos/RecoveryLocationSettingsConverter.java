/*
 * Converts a protected VM's vmodl recovery location settings into IeRecoveryLocationSettings, the
 * exported form. It copies the excluded device keys directly and passes the protected devices to
 * DeviceInfosConverter.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.IeRecoveryLocationSettings;
import com.vmware.vim.binding.dr.replication.ProtectedVm;

public class RecoveryLocationSettingsConverter implements ConfigurableConverter {

    public static IeRecoveryLocationSettings fromVmodl(ProtectedVm.RecoveryLocationSettings recoverySettings) {
        // Null settings give null, so no settings object is exported.
        if(recoverySettings == null) {
            return null;
        }

        IeRecoveryLocationSettings ieSettings = new IeRecoveryLocationSettings();
        // The same int array reference is stored, so the export shares it with the vmodl object.
        ieSettings.setExcludedDevices(recoverySettings.excludedDeviceKey);
        ieSettings.setDeviceInfos(DeviceInfosConverter.fromVmodl(recoverySettings.protectedDevice));
        return ieSettings;
    }

}
