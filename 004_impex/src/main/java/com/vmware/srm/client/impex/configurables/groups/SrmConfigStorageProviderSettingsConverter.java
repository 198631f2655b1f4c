/*
 * Extends the storage replication export so that, after the base class records the array pair key,
 * the protection group's datastores are also written as id strings built by the export context's
 * IdBuilder. Protected-side details give the datastore references directly. Recovery-side details
 * give the protected datastores listed in each recovery spec.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.storageProvider.DatastoreRecoverySpec;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * @see StorageProviderSettingsConverter
 */
public class SrmConfigStorageProviderSettingsConverter
      extends StorageProviderSettingsConverter<IeSrmConfigVmProtectionGroup> {

   public SrmConfigStorageProviderSettingsConverter(PcResult pcResult) {
      super(pcResult);
   }

   protected void convertProtectionDetails(ManagedObjectReference vmProtectionGroup,
                                           GroupProtectionDetails details,
                                           IeSrmConfigVmProtectionGroup ieProtectionGroup) {
      super.convertProtectionDetails(vmProtectionGroup, details, ieProtectionGroup);

      // A null datastore array leaves the datastore list unset, but the array pair key already set
      // by the super call is kept.
      ManagedObjectReference[] datastores = details.datastore;
      if (datastores == null) {
         return;
      }

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      // Convert datastore ids
      List<String> datastoreIds = Arrays.stream(datastores).map(idBuilder::buildId).collect(Collectors.toList());
      // Replaces the group's datastore list with the built ids, in the same order as the datastore
      // array.
      ieProtectionGroup.setDatastores(datastoreIds);
   }

   protected void convertRecoveryDetails(ManagedObjectReference vmProtectionGroup,
                                         GroupRecoveryDetails details,
                                         IeSrmConfigVmProtectionGroup ieProtectionGroup) {
      super.convertRecoveryDetails(vmProtectionGroup, details, ieProtectionGroup);

      DatastoreRecoverySpec[] specs = details.datastore;
      if (specs == null) {
         return;
      }

      // Specs whose protected datastore array is null are dropped and the rest are flattened. For
      // example, specs listing [a] and [b, c] give ids for a, b and c in that order.
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      // Convert datastore ids
      List<String> datastoreIds = Arrays.stream(specs)
                                        .map(DatastoreRecoverySpec::getProtectedDatastore)
                                        .filter(Objects::nonNull)
                                        .flatMap(Arrays::stream)
                                        .map(idBuilder::buildId)
                                        .collect(Collectors.toList());
      ieProtectionGroup.setDatastores(datastoreIds);
   }
}
