/*
 * Maps one vmodl datastore locator to its exported form by runtime type. An existing-datastore
 * locator becomes IeExistingDatastoreLocator, holding a string id built from its managed object
 * reference. An HBR locator becomes a field-less IeHbrDatastoreLocator. DiskBackingConverter calls
 * this for each datastore of a disk backing.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.vim.binding.dr.vimext.DatastoreLocator;
import com.vmware.vim.binding.dr.vimext.ExistingDatastoreLocator;
import com.vmware.vim.binding.dr.vimext.HbrDatastoreLocator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreLocatorConverter implements ConfigurableConverter {

    public static IeDatastoreLocator fromVmodl(DatastoreLocator datastoreLocator) {
        if (datastoreLocator == null) {
            return null;
        }

        if (datastoreLocator instanceof ExistingDatastoreLocator) {
            IeExistingDatastoreLocator ieDatastoreLocator = new IeExistingDatastoreLocator();
            ManagedObjectReference datastoreMoRef = ((ExistingDatastoreLocator) datastoreLocator).datastore;
            // The id comes from the id builder held statically by ImpexExportSrmContext, so that
            // context must provide one before conversion runs.
            ieDatastoreLocator.setDatastore(ImpexExportSrmContext.getIdBuilder().buildId(datastoreMoRef));
            return ieDatastoreLocator;
        } else if (datastoreLocator instanceof HbrDatastoreLocator) {
            return new IeHbrDatastoreLocator();
        }

        // Any other locator type yields null, which leaves a null entry in the array
        // DiskBackingConverter builds.
        return null;
    }
}
