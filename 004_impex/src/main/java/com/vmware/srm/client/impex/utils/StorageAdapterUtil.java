/*
 * Finds the storage adapters of a storage manager with one property-collector retrieval. The
 * retrieval starts at the manager, follows its adapter property and fetches every adapter's info.
 * The single result is then turned into a map from each adapter's name to its reference.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the storage adapters of a storage manager.
 */
public class StorageAdapterUtil {

    /**
     * @return the storage manager's adapters by name (the name the export writes)
     */
    public static Promise<Map<String, ManagedObjectReference>> getSANameToMoRef(
            ServersView view, ManagedObjectReference storageManager) {
        ObjectSpecBuilder spec = new ObjectSpecBuilder(storageManager);
        // The traversal along adapter, together with the DrStorageStorageAdapter property spec
        // below, lets one retrieval return both the manager's adapter list and each adapter's
        // info.
        spec.traverseTo("adapter");
        return PCUtil.retrieveProperties(view, PCUtil.createFilterSpec(spec.build(),
                PCUtil.createPropertySpec("DrStorageStorageManager", "adapter"),
                PCUtil.createPropertySpec("DrStorageStorageAdapter", "info")))
                .thenApply(result -> {
                    Map<String, ManagedObjectReference> adapters = new HashMap<>();
                    ManagedObjectReference[] refs = result.getProperty(storageManager, "adapter");
                    // A manager whose adapter property comes back null yields an empty map instead
                    // of a NullPointerException.
                    for (ManagedObjectReference adapter : refs == null ? new ManagedObjectReference[0] : refs) {
                        StorageAdapter.Info info = result.getProperty(adapter, "info");
                        // Adapters with the same name text collapse to one entry, the one later in
                        // the array.
                        adapters.put(info.getName().getText(), adapter);
                    }
                    return adapters;
                });
    }
}
