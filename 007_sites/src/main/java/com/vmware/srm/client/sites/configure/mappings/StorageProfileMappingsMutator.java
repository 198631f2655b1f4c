/*
 * Adapts MappingsMutator to storage profile mappings, whose two sides are profile ids paired with
 * site ids rather than managed object references. A MoRefData side maps to a StorageProfile by
 * reading its value as the profile id and its server guid as the site id. Existing mappings come
 * back as StorageProfileMappingData with the protected and recovery ids in fields of their own.
 * processMapping leaves each mapping unchanged, and removal goes through removeStorageMappings
 * with string keys because the inherited removal hook only throws. Every server call follows the
 * FuturePromise callback pattern.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.StorageProfileMappingData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase.StorageProfile;
import com.vmware.vim.binding.dr.InventoryMapperBase.StorageProfileMapping;
import com.vmware.vim.binding.dr.InventoryMapperPeer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageProfileMappingsMutator extends MappingsMutator {

   private static final Logger LOGGER = LoggerFactory.getLogger(StorageProfileMappingsMutator.class);

   /**
    * Builds one StorageProfile per side from the MoRefData of the mapping, reading the value as
    * the profile id and the server guid as the site id; both sides must be set, or the getter
    * calls fail.
    */
   private static StorageProfileMapping toStorageProfileMapping(
         InventoryMappingData invMappingData) {

      StorageProfileMapping storageProfileMapping = new StorageProfileMapping();
      StorageProfile primaryProfile = new StorageProfile();
      primaryProfile.setProfileId(invMappingData.getPrimaryObject().getValue());
      primaryProfile.setSiteId(invMappingData.getPrimaryObject().getServerGuid());

      StorageProfile secondaryProfile = new StorageProfile();
      secondaryProfile.setProfileId(invMappingData.getSecondaryObject().getValue());
      secondaryProfile.setSiteId(invMappingData.getSecondaryObject().getServerGuid());

      storageProfileMapping.primaryObject = primaryProfile;
      storageProfileMapping.secondaryObject = secondaryProfile;
      return storageProfileMapping;
   }

   /**
    * Only the primary object is set as a MoRefData. The recovery side is kept only in the recovery
    * profile and site id fields, so code that reads getSecondaryObject from these results does not
    * see the recovery profile.
    */
   private static InventoryMappingData fromStorageProfieMapping(StorageProfileMapping mappingData) {
      StorageProfile primaryProfile = mappingData.getPrimaryObject();
      StorageProfile secondaryProfile = mappingData.getSecondaryObject();
      StorageProfileMappingData inventoryData = new StorageProfileMappingData();
      // the primary object is what the preserve check compares
      inventoryData.setPrimaryObject(
            new MoRefData("StorageProfile", primaryProfile.getProfileId(), primaryProfile.getSiteId()));
      // The protected side's ids appear twice, inside the primary MoRefData and in their own
      // fields, so either form can be read.
      inventoryData.setProtectedProfileId(primaryProfile.getProfileId());
      inventoryData.setRecoveryProfileId(secondaryProfile.getProfileId());
      inventoryData.setProtectedSiteId(primaryProfile.getSiteId());
      inventoryData.setRecoverySiteId(secondaryProfile.getSiteId());
      return inventoryData;
   }


   public StorageProfileMappingsMutator(SrmServer srmServer,
            SrmServersView view) {
      super(srmServer, view);
   }

   @Override
   protected Promise<List<InventoryMappingData>> getExistingMappings(InventoryMapper mapper) {
      // The mapper fills this promise with its reply; the converted list is built only after that.
      FuturePromise<StorageProfileMapping[]> storageProfileMappingsPromise
              = new FuturePromise<>();
      mapper.getStorageProfileMappings(storageProfileMappingsPromise);
      return storageProfileMappingsPromise.thenApply(storageProfileMappings -> {
         // A null or zero-length array both give an empty list, since ArrayUtils.isEmpty accepts
         // null.
         if (ArrayUtils.isEmpty(storageProfileMappings)) {
            return Collections.emptyList();
         }
         LOGGER.trace("Found storage profile mappings: " + storageProfileMappings.length);
         return Arrays.stream(storageProfileMappings)
                 .map(StorageProfileMappingsMutator::fromStorageProfieMapping)
                 .collect(Collectors.toList());
      });
   }

   @Override
   protected Promise<InventoryMappingData> processMapping(InventoryMappingData mappingData) {
      // SP mapping does not require any additional processing - always return the mapping
      // as-is.
      return Promises.resolve(mappingData);
   }

   @Override
   protected Promise<BooleanDrData> createMappings(
            InventoryMapper mapper,
            Collection<InventoryMappingData> mappings) {

      // Every item is converted in order with no deduplication before the batch goes to the
      // server.
      List<StorageProfileMapping> mappingsList = mappings
            .stream()
            .map(StorageProfileMappingsMutator::toStorageProfileMapping)
            .collect(Collectors.toList());

      FuturePromise<Void> promise = new FuturePromise<>();
      mapper.addStorageProfileMappings(
            mappingsList.toArray(new StorageProfileMapping[mappingsList.size()]), promise);
      // True is produced only once the add call completes and carries nothing from the reply.
      return promise
            .thenApply(unused -> new BooleanDrData(true));
   }

   @Override
   protected Promise<Void> removeMappings(InventoryMapper mapper,
         ManagedObjectReference[] mappingsToRemove) {
      // Throws at once instead of returning a rejected promise, so a caller gets an exception
      // before any promise exists; removal by managed object reference is not offered for storage
      // profiles.
      throw new IllegalStateException("removeMappings");
   }

   @Override
   protected Promise<BooleanDrData> createPlaceholderMapping(InventoryMapperPeer imPeer,
                                                             InventoryMappingData mapping) {
      FuturePromise<Void> promise = new FuturePromise<>();
      // The peer call takes the recovery side as a StorageProfile carrying its site id, but the
      // primary side only as a bare profile id string.
      StorageProfile sp = new StorageProfile(mapping.getSecondaryObject().getValue(),
              mapping.getSecondaryObject().getServerGuid());
      imPeer.completePlaceholderStorageProfileMapping(
              mapping.getPrimaryObject().getValue(), sp, promise);
      return promise.thenApply(aVoid -> new BooleanDrData(true));
   }

   /**
    * Public and outside the inherited hooks: takes the mapping keys as strings, as the mapper's
    * removeStorageProfileMappings expects, and returns the mapper's promise directly.
    */
   public Promise<Void> removeStorageMappings(InventoryMapper mapper, String[] keys) {
      final FuturePromise<Void> promise = new FuturePromise<>();
      mapper.removeStorageProfileMappings(keys, promise);
      return promise;
   }
}
