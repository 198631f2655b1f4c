/*
 * Adapts the generic mapping operations of MappingsMutator to network mappings on an
 * InventoryMapper. Existing mappings are fetched and turned into InventoryMappingData, and new
 * ones are turned back into NetworkMapping objects and added in one batch. Removals and
 * placeholder completions are passed straight through. Each server call gets a FuturePromise as
 * its completion callback, and that promise, sometimes mapped with thenApply, is what the method
 * returns, so no method here waits for the server.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase.NetworkMapping;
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

/**
 * Utility class for adding, removing and querying network mappings
 */
public class NetworkMappingsMutator extends MappingsMutator {
   private static final Logger LOGGER = LoggerFactory.getLogger(NetworkMappingsMutator.class);

   /**
    * Wraps each side's ManagedObjectReference in a new MoRefData, keeping the primary side primary
    * and the secondary side secondary.
    */
   private static InventoryMappingData fromNetworkMapping(NetworkMapping mapping) {
      InventoryMappingData inventoryData = new InventoryMappingData();
      inventoryData.setPrimaryObject(new MoRefData(mapping.getPrimaryObject()));
      inventoryData.setSecondaryObject(new MoRefData(mapping.getSecondaryObject()));
      return inventoryData;
   }

   /**
    * Reverse of fromNetworkMapping: the two objects of the mapping data are copied straight into
    * the public fields of a new NetworkMapping, with no checks on their type.
    */
   private static NetworkMapping toNetworkMapping(InventoryMappingData mappingData) {
      NetworkMapping networkMapping = new NetworkMapping();
      networkMapping.primaryObject = mappingData.getPrimaryObject();
      networkMapping.secondaryObject = mappingData.getSecondaryObject();
      return networkMapping;
   }

   public NetworkMappingsMutator(SrmServer srmServer,
            SrmServersView view) {
      super(srmServer, view);
   }

   @Override
   protected Promise<List<InventoryMappingData>> getExistingMappings(InventoryMapper mapper) {
      // The mapper fills this promise when the server replies, so the returned promise resolves
      // only after the mappings arrive.
      FuturePromise<NetworkMapping[]> networkMappingsPromise = new FuturePromise<>();
      mapper.getNetworkMappings(networkMappingsPromise);
      return networkMappingsPromise.thenApply(networkMappings -> {
         // ArrayUtils.isEmpty is true for a null array as well as a zero-length one, so a missing
         // reply gives an empty list instead of failing in Arrays.stream.
         if (ArrayUtils.isEmpty(networkMappings)) {
            return Collections.emptyList();
         }
         LOGGER.trace("Found network mappings: " + networkMappings.length);
         return Arrays.stream(networkMappings)
            .map(NetworkMappingsMutator::fromNetworkMapping)
            .collect(Collectors.toList());
      });
   }

   @Override
   protected Promise<BooleanDrData> createMappings(
            InventoryMapper mapper,
            Collection<InventoryMappingData> mappings) {

      // Each item is converted one for one in stream order; duplicates are not removed here, so
      // the server receives exactly what the caller passed.
      List<NetworkMapping> mappingsList = mappings.stream().map(NetworkMappingsMutator::toNetworkMapping)
               .collect(Collectors.toList());
      FuturePromise<Void> promise = new FuturePromise<>();
      // The whole batch goes to the server in one call; an empty collection sends a zero-length
      // array.
      mapper.addNetworkMappings(mappingsList.toArray(new NetworkMapping[mappingsList.size()]),
            promise);
      // The true value is built only in thenApply, so it marks completion of the add call and
      // carries no data from the reply.
      return promise
            .thenApply(unused -> new BooleanDrData(true));
   }

   @Override
   protected Promise<Void> removeMappings(InventoryMapper mapper,
         ManagedObjectReference[] mappingsToRemove) {
      FuturePromise<Void> promise = new FuturePromise<>();
      // The references are passed through unchanged and the mapper's promise is returned as is, so
      // the caller sees the server's completion directly.
      mapper.removeNetworkMappings(mappingsToRemove, promise);
      return promise;
   }

   @Override
   protected Promise<BooleanDrData> createPlaceholderMapping(InventoryMapperPeer imPeer,
                                                             InventoryMappingData mapping) {
      FuturePromise<Void> promise = new FuturePromise<>();
      // Placeholder mappings are completed through the peer mapper rather than the local one,
      // using the primary and secondary objects exactly as stored in the mapping data.
      imPeer.completePlaceholderNetworkMapping(mapping.getPrimaryObject(),
              mapping.getSecondaryObject(), promise);
      return promise.thenApply(aVoid -> new BooleanDrData(true));
   }
}
