/*
 * Adapts MappingsMutator to resource pool mappings, where the UI picks hosts or clusters but the
 * InventoryMapper works with resource pools. Before mappings are added, processMapping rewrites
 * both sides of each mapping into resource pool references by reading inventory properties through
 * the inherited view. Fetching, adding and removing then follow the same promise pattern as the
 * other mutators: a FuturePromise is passed to the mapper as its callback and returned, sometimes
 * mapped with thenApply. Placeholder mappings are completed on the peer mapper.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase.ResourcePoolMapping;
import com.vmware.vim.binding.dr.InventoryMapperPeer;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for adding, removing and querying resource pool mappings
 */
public class ResourceMappingsMutator extends MappingsMutator {
   private static final Logger LOGGER = LoggerFactory.getLogger(ResourceMappingsMutator.class);

   /**
    * Copies the already resolved resource pool references into a new ResourcePoolMapping; no host
    * or cluster lookup happens here, so unresolved input reaches the server unchanged.
    */
   private static ResourcePoolMapping toResourceMapping(
         InventoryMappingData mappingData) {
      ResourcePoolMapping resourceMapping = new ResourcePoolMapping();
      resourceMapping.primaryObject = mappingData.getPrimaryObject();
      resourceMapping.secondaryObject = mappingData.getSecondaryObject();
      return resourceMapping;
   }

   /**
    * Wraps each side's server reference in a new MoRefData so existing mappings share the
    * InventoryMappingData shape used by the other mutators.
    */
   private static InventoryMappingData fromResourcePoolMapping(ResourcePoolMapping mapping) {
      InventoryMappingData inventoryData = new InventoryMappingData();
      inventoryData.setPrimaryObject(new MoRefData(mapping.getPrimaryObject()));
      inventoryData.setSecondaryObject(new MoRefData(mapping.getSecondaryObject()));
      return inventoryData;
   }


   public ResourceMappingsMutator(SrmServer srmServer,
            SrmServersView view) {
      super(srmServer, view);
   }

   @Override
   protected Promise<List<InventoryMappingData>> getExistingMappings(InventoryMapper mapper) {
      // The mapper fills this promise when its reply arrives; the list returned below is built
      // only then.
      FuturePromise<ResourcePoolMapping[]> resourceMappingsPromise = new FuturePromise<>();
      mapper.getResourcePoolMappings(resourceMappingsPromise);
      return resourceMappingsPromise.thenApply(resourceMappings -> {
         // ArrayUtils.isEmpty also covers a null array, so a missing reply yields an empty list
         // instead of an exception.
         if (ArrayUtils.isEmpty(resourceMappings)) {
            return Collections.emptyList();
         }
         LOGGER.trace("Found resource mappings: " + resourceMappings.length);
         return Arrays.stream(resourceMappings)
                 .map(ResourceMappingsMutator::fromResourcePoolMapping)
                 .collect(Collectors.toList());
      });
   }

   @Override
   protected Promise<InventoryMappingData> processMapping(InventoryMappingData mappingData) {
      // Convert UI mapping data to 'mapping data'
      // UI is holding mapping in terms of Clusters/Hosts
      // API is holding mapping in terms of ResourcePool

      Promise<ManagedObjectReference> primaryResourcePromise = getResourcePoolReference(mappingData
              .getPrimaryObject());
      // Both lookups are started before either finishes, and thenCombine waits for the pair, so
      // the two sides are resolved in parallel.
      Promise<ManagedObjectReference> secondaryResourcePromise = getResourcePoolReference(mappingData
              .getSecondaryObject());

      return primaryResourcePromise.thenCombine(secondaryResourcePromise,
              (primaryResource, secondaryResource) -> {
                 // The incoming mappingData is changed in place and the same instance is returned,
                 // so the caller's object ends up holding resource pool references, not the host
                 // or cluster it held before.
                 mappingData.setPrimaryObject(new MoRefData(primaryResource));
                 mappingData.setSecondaryObject(new MoRefData(secondaryResource));
                 return mappingData;
              });
   }

   @Override
   protected Promise<BooleanDrData> createMappings(
            InventoryMapper mapper,
            Collection<InventoryMappingData> mappings) {

      // Conversion keeps every item and its order; nothing is deduplicated before the batch is
      // sent.
      List<ResourcePoolMapping> mappingsList = mappings.stream()
            .map(ResourceMappingsMutator::toResourceMapping)
            .collect(Collectors.toList());

      FuturePromise<Void> promise = new FuturePromise<>();
      mapper.addResourcePoolMappings(mappingsList.toArray(new ResourcePoolMapping[mappingsList.size()]),
            promise);
      // True is produced only after the add call completes and carries nothing from the reply.
      return promise
            .thenApply(unused -> new BooleanDrData(true));
   }

   @Override
   protected Promise<Void> removeMappings(InventoryMapper mapper,
         ManagedObjectReference[] mappingsToRemove) {
      FuturePromise<Void> promise = new FuturePromise<>();
      // The references are forwarded unchanged and the mapper's promise is returned directly.
      mapper.removeResourcePoolMappings(mappingsToRemove, promise);
      return promise;
   }

   /**
    * Resolves a UI selection to the resource pool that mappings use, in up to two property reads.
    * Example: a host H whose parent is cluster C gives H, then C through "parent", then C's
    * "resourcePool". A standalone compute resource takes one read, and any other object, such as a
    * resource pool chosen directly, is returned unchanged.
    */
   private Promise<ManagedObjectReference> getResourcePoolReference(MoRefData moRefData) {
      Promise<ManagedObjectReference> resourcePoolTargetPromise
              = Promises.resolve(moRefData);
      // If the selected target is a host system, then the mapping is made on its parent.
      if (ManagedObjectUtil.isOfType(moRefData, HostSystem.class)) {
         resourcePoolTargetPromise = PCUtil.retrieveProperty(
                 _view, moRefData, "parent");
      }

      // thenCompose is needed because the second step may itself be an asynchronous property read;
      // targets of any other type are wrapped in an already resolved promise.
      Promise<ManagedObjectReference> resourcePoolPromise = resourcePoolTargetPromise.thenCompose(
              target -> {
                 if (ManagedObjectUtil.isOfType(target, ComputeResource.class)
                         || ManagedObjectUtil.isOfType(target, ClusterComputeResource.class)) {
                    return PCUtil.retrieveProperty(_view, target, "resourcePool");
                 } else {
                    return Promises.resolve(target);
                 }
              });

      return resourcePoolPromise;
   }

   @Override
   protected Promise<BooleanDrData> createPlaceholderMapping(InventoryMapperPeer imPeer,
                                                             InventoryMappingData mapping) {
      // Passes both objects as stored in the mapping data; processMapping is not applied on this
      // path.
      FuturePromise<Void> promise = new FuturePromise<>();
      imPeer.completePlaceholderResourcePoolMapping(mapping.getPrimaryObject(),
              mapping.getSecondaryObject(), promise);
      return promise.thenApply(aVoid -> new BooleanDrData(true));
   }
}
