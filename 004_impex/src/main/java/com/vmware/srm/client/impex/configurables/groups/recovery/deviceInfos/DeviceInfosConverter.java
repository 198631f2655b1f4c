/*
 * Converts the vmodl device infos of a protected VM into their exported IeDeviceInfo form.
 * RecoveryLocationSettingsConverter passes in the whole array, and each element is mapped in
 * order. Each result keeps the device key. Its backing locator is chosen by the runtime type of
 * the vmodl backing: disk, file and network backings go to their own converters, while an HBR
 * backing becomes a field-less IeHbrBackingLocator.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.diskBacking.DiskBackingConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking.FileDeviceBackingConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.hbrBacking.IeHbrBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.NetworkDeviceBackingLocatorConverter;
import com.vmware.vim.binding.dr.vimext.DeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.DiskBackingLocator;
import com.vmware.vim.binding.dr.vimext.FileDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.HbrBackingLocator;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;

import java.util.Arrays;

public class DeviceInfosConverter implements ConfigurableConverter {


    /**
     * Null input gives null rather than an empty array, so the settings' deviceInfos stays null.
     * Otherwise the result has the same length and order as the input, for example two infos give
     * two IeDeviceInfo entries.
     */
    public static IeDeviceInfo[] fromVmodl(DeviceInfo[] deviceInfos) {
        if(deviceInfos == null) {
            return null;
        }

        return Arrays.stream(deviceInfos)
                .map(DeviceInfosConverter::fromVmodl)
                .toArray(IeDeviceInfo[]::new);
    }

    private static IeDeviceInfo fromVmodl(DeviceInfo deviceInfo) {
        IeDeviceInfo ieDeviceInfo = new IeDeviceInfo();
        ieDeviceInfo.setKey(deviceInfo.key);

        // A backing that matches none of the branches, including a null backing since instanceof
        // is false for null, leaves the locator null while the key is still exported.
        DeviceBackingLocator locator = deviceInfo.backing;
        if (locator instanceof  DiskBackingLocator) {
            ieDeviceInfo.setLocator(DiskBackingConverter.fromVmodl((DiskBackingLocator)locator));
        } else if (locator instanceof FileDeviceBackingLocator) {
            ieDeviceInfo.setLocator(FileDeviceBackingConverter.fromVmodl((FileDeviceBackingLocator)locator));
        } else if (locator instanceof HbrBackingLocator) {
            // No HBR locator data is carried over; the locator's type is the only thing recorded.
            ieDeviceInfo.setLocator(new IeHbrBackingLocator());
        } else if (locator instanceof NetworkDeviceBackingLocator) {
            // Unlike the other branches, the locator is passed uncast as a DeviceBackingLocator.
            ieDeviceInfo.setLocator(NetworkDeviceBackingLocatorConverter.fromVmodl(locator));
        }

        return ieDeviceInfo;
    }
}
