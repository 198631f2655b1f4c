/*
 * Converts a vmodl disk backing locator into IeDiskBackingLocator. Each of its datastore locators
 * is mapped through DatastoreLocatorConverter, keeping order. DeviceInfosConverter calls this when
 * a device's backing is a disk.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.diskBacking;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.DatastoreLocatorConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.IeDatastoreLocator;
import com.vmware.vim.binding.dr.vimext.DatastoreLocator;
import com.vmware.vim.binding.dr.vimext.DiskBackingLocator;

import java.util.Arrays;

public class DiskBackingConverter implements ConfigurableConverter {

    public static IeDiskBackingLocator fromVmodl(DiskBackingLocator diskLocator) {
        if (diskLocator == null) {
            return null;
        }

        DatastoreLocator[] datastoreLocators = diskLocator.datastore;

        // A disk locator with no datastore array yields null instead of an empty
        // IeDiskBackingLocator, so the device info's locator stays null.
        if (datastoreLocators == null) {
            return null;
        }

        // Length is preserved even for unsupported locator kinds, which map to null; for example,
        // three source locators give three entries, some of which may be null.
        IeDatastoreLocator[] ieDatastoreLocators =
                Arrays.stream(datastoreLocators).map(DatastoreLocatorConverter::fromVmodl).toArray(IeDatastoreLocator[]::new);

        IeDiskBackingLocator ieDiskLocator = new IeDiskBackingLocator();
        ieDiskLocator.setDatastoreLocators(ieDatastoreLocators);

        return ieDiskLocator;
    }
}
