/*
 * Builds an IeStorageAdapter from a storage adapter's properties already held in a PcResult. Its
 * name, vendor and version come from the info property, its model names from arrayModel, and its
 * name and version pairs from replicationSoftware. Each helper writes separate fields, so they can
 * run in any order.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class StorageAdapterConverter implements ConfigurableConverter {

   /**
    * Info is required, since its values are read directly. The array models and replication
    * software are optional.
    */
   public static IeStorageAdapter fromVmodl(ManagedObjectReference adapter, PcResult pcResult) {
      IeStorageAdapter ieAdapter = new IeStorageAdapter();
      setStorageAdapterBasicSettings(ieAdapter, adapter, pcResult);
      setStorageAdapterArrayModels(ieAdapter, adapter, pcResult);
      setStorageAdapterReplicationSoftware(ieAdapter, adapter, pcResult);
      return ieAdapter;
   }

   private static void setStorageAdapterBasicSettings(IeStorageAdapter ieAdapter,
         ManagedObjectReference adapter, PcResult pcResult) {
      // A missing info property, or a missing name or vendor inside it, throws
      // NullPointerException here.
      StorageAdapter.Info info =
            (StorageAdapter.Info) pcResult.getProperty(adapter, "info");
      // The name and vendor are stored as their text; the version is copied as is.
      ieAdapter.setName(info.getName().getText());
      ieAdapter.setVendorName(info.getVendor().getText());
      ieAdapter.setVersion(info.getVersion());
   }

   private static void setStorageAdapterArrayModels(IeStorageAdapter ieAdapter,
         ManagedObjectReference adapter, PcResult pcResult) {
      StorageAdapter.ArrayModel[] arrayModels =
            (StorageAdapter.ArrayModel[]) pcResult.getProperty(adapter, "arrayModel");
      // When there are no models, the model field is left untouched rather than set to an empty
      // array.
      if (ArrayUtils.isEmpty(arrayModels)) {
         return;
      }
      // Keeps only each model's name, in order; for example, two models named X and Y give ["X",
      // "Y"].
      ieAdapter.setArrayModels(Arrays.stream(arrayModels)
            .map(StorageAdapter.ArrayModel::getName)
            .toArray(String[]::new));
   }

   private static void setStorageAdapterReplicationSoftware(IeStorageAdapter ieAdapter,
         ManagedObjectReference adapter, PcResult pcResult) {
      StorageAdapter.ReplicationSoftware[] replicationSoftware =
            (StorageAdapter.ReplicationSoftware[]) pcResult.getProperty(adapter, "replicationSoftware");
      // When there is no replication software, that field is left untouched.
      if (ArrayUtils.isEmpty(replicationSoftware)) {
         return;
      }
      // Each entry becomes one name and version record, in input order.
      ieAdapter.setReplicationSoftware(Arrays.stream(replicationSoftware)
            .map(rs -> new IeReplicationSoftware(rs.name, rs.version))
            .toArray(IeReplicationSoftware[]::new));
   }

}
