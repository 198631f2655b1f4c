/*
 * Handles folder inventory mappings within the shared MappingsMutator flow. It converts between
 * InventoryMappingData and the binding's FolderMapping, and forwards list, add, remove and
 * placeholder calls to the inventory mapper. Before creation, processMapping swaps any datacenter
 * endpoint for that datacenter's VM folder. Each remote call gets a FuturePromise as its callback,
 * and the returned promise is chained from it, so results arrive asynchronously.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.inventory.util.VcInventoryUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.InventoryMapperPeer;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderMappingsMutator
   extends MappingsMutator {
   private static final Logger LOGGER = LoggerFactory.getLogger(FolderMappingsMutator.class);

   /**
    * Wraps both endpoints of a server folder mapping in MoRefData, so existing mappings reach the
    * validator in the same form as new ones.
    */
   private static InventoryMappingData fromFolderMapping(InventoryMapperBase.FolderMapping folderMapping) {
      InventoryMappingData mappingData = new InventoryMappingData();

      mappingData.setPrimaryObject(new MoRefData(folderMapping.getPrimaryObject()));
      mappingData.setSecondaryObject(new MoRefData(folderMapping.getSecondaryObject()));

      return mappingData;
   }

   /**
    * Does the reverse of fromFolderMapping, copying the two endpoint references into a fresh
    * FolderMapping for addFolderMappings.
    */
   private static InventoryMapperBase.FolderMapping toFolderMapping(InventoryMappingData mappingData) {
      InventoryMapperBase.FolderMapping folderMapping = new InventoryMapperBase.FolderMapping();

      folderMapping.primaryObject = mappingData.getPrimaryObject();
      folderMapping.secondaryObject = mappingData.getSecondaryObject();

      return folderMapping;
   }

   public FolderMappingsMutator(SrmServer srmServer, SrmServersView view) {
      super(srmServer, view);
   }

   /**
    * Collects datacenter endpoints into a set, so when both ends are the same datacenter it is
    * looked up only once.
    */
   protected Promise<InventoryMappingData> processMapping(InventoryMappingData mappingData)
   {
      Set<ManagedObjectReference> datacenterMoRef = new HashSet<>();
      boolean updateDatacenters = false;

      if (ManagedObjectUtil.isOfType(mappingData.getPrimaryObject(), Datacenter.class)) {
         datacenterMoRef.add(mappingData.getPrimaryObject());
         updateDatacenters = true;
      }

      if (ManagedObjectUtil.isOfType(mappingData.getSecondaryObject(), Datacenter.class))
      {
         datacenterMoRef.add(mappingData.getSecondaryObject());
         updateDatacenters = true;
      }

      // With no datacenter endpoint there is nothing to look up, so the mapping is returned
      // unchanged without any inventory call.
      if (!updateDatacenters) {
         return Promises.resolve(mappingData);
      }

      // Datacenters are replaced by their VM folders
      return VcInventoryUtil.retrieveDatacenterVmFolder(this._view, datacenterMoRef).thenApply((moRefMap) -> {
         // Looks up by the original reference. An endpoint missing from the map, such as the
         // non-datacenter end of a mixed mapping, keeps its value. The mapping passed in is
         // changed in place and returned.
         ManagedObjectReference primaryObject = moRefMap.get(mappingData.getPrimaryObject());

         if (primaryObject != null) {
            mappingData.setPrimaryObject(new MoRefData(primaryObject));
         }

         ManagedObjectReference secondaryObject = moRefMap.get(mappingData.getSecondaryObject());

         if (secondaryObject != null) {
            mappingData.setSecondaryObject(new MoRefData(secondaryObject));
         }

         return mappingData;
      });
   }

   protected Promise<List<InventoryMappingData>> getExistingMappings(InventoryMapper mapper)
   {
      FuturePromise<InventoryMapperBase.FolderMapping[]> folderMappingsPromise = new FuturePromise();
      mapper.getFolderMappings(folderMappingsPromise);

      return folderMappingsPromise.thenApply((folderMappings) -> {
         // ArrayUtils.isEmpty is true for a null array as well as an empty one, so either case
         // yields an empty list.
         if (ArrayUtils.isEmpty(folderMappings)) {
            return Collections.emptyList();
         }

         LOGGER.trace(new StringBuilder().append("Found folder mappings: ").append(folderMappings.length).toString());
         // Each server mapping becomes one InventoryMappingData, in the order the server returned
         // them.
         return Arrays.stream(folderMappings).map(FolderMappingsMutator::fromFolderMapping).collect(Collectors.toList());
      });
   }

   protected Promise<BooleanDrData> createMappings(InventoryMapper mapper, Collection<InventoryMappingData> mappings)
   {
      List<InventoryMapperBase.FolderMapping> folderMappngList = mappings.stream().map(FolderMappingsMutator::toFolderMapping).collect(Collectors.toList());

      FuturePromise<Void> promise = new FuturePromise();
      // All mappings are sent in a single addFolderMappings call, and the result becomes true once
      // that call completes.
      mapper.addFolderMappings(folderMappngList.toArray(new InventoryMapperBase.FolderMapping[folderMappngList.size()]), promise);

      return promise.thenApply((unused) -> {
         return new BooleanDrData(true);
      });
   }

   /**
    * Returns the callback promise itself, which completes when removeFolderMappings does.
    */
   protected Promise<Void> removeMappings(InventoryMapper mapper, ManagedObjectReference[] mappingsToRemove)
   {
      FuturePromise<Void> promise = new FuturePromise();
      mapper.removeFolderMappings(mappingsToRemove, promise);
      return promise;
   }
   /**
    * Asks the paired site's mapper to complete a placeholder folder mapping for one pair of
    * endpoints; MappingsMutator calls this once per mapping.
    */
   protected Promise<BooleanDrData> createPlaceholderMapping(InventoryMapperPeer imPeer, InventoryMappingData mapping) {
      FuturePromise<Void> promise = new FuturePromise();
      imPeer.completePlaceholderFolderMapping(mapping.getPrimaryObject(), mapping.getSecondaryObject(), promise);

      return promise.thenApply((unused) -> {
         return new BooleanDrData(true);
      });
   }
}
