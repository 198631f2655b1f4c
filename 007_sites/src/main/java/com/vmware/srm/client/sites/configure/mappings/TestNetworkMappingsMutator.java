/*
 * Adapts MappingsMutator to test network mappings, which pair a network key with the network used
 * during tests. Existing mappings are fetched and turned into InventoryMappingData with the key as
 * the primary object and the test network as the secondary. When adding, at most one mapping is
 * sent per primary object. Removal is forwarded to the mapper, while placeholder completion always
 * ends in a rejected promise.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase.TestNetworkMapping;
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
 * Utility class for adding, removing and querying test network mappings
 */
public class TestNetworkMappingsMutator extends MappingsMutator {
   private static final Logger LOGGER = LoggerFactory.getLogger(TestNetworkMappingsMutator.class);

   /**
    * The key of the server mapping becomes the primary object and its test network becomes the
    * secondary, each wrapped in a new MoRefData.
    */
   private static InventoryMappingData fromTestNetworkMapping(TestNetworkMapping mapping) {
      InventoryMappingData inventoryData = new InventoryMappingData();
      inventoryData.setPrimaryObject(new MoRefData(mapping.getKey()));
      inventoryData.setSecondaryObject(new MoRefData(mapping.getTestNetwork()));
      return inventoryData;
   }

   /**
    * Reverse of fromTestNetworkMapping: the primary object is written to the key field and the
    * secondary to testNetwork.
    */
   private static TestNetworkMapping toTestNetworkMapping(InventoryMappingData mappingData) {
      TestNetworkMapping networkMapping = new TestNetworkMapping();
      networkMapping.key = mappingData.getPrimaryObject();
      networkMapping.testNetwork = mappingData.getSecondaryObject();
      return networkMapping;
   }

   public TestNetworkMappingsMutator(SrmServer srmServer,
                                     SrmServersView view) {
      super(srmServer, view);
   }

   @Override
   protected Promise<List<InventoryMappingData>> getExistingMappings(InventoryMapper mapper) {
      // The mapper completes this promise with its reply, and the list below is built only then.
      FuturePromise<TestNetworkMapping[]> testNetworkMappingsPromise = new FuturePromise<>();
      mapper.getTestNetworkMappings(testNetworkMappingsPromise);
      return testNetworkMappingsPromise.thenApply(testNetworkMappings -> {
         // ArrayUtils.isEmpty accepts null, so a missing reply and a zero-length one both give an
         // empty list.
         if (ArrayUtils.isEmpty(testNetworkMappings)) {
            return Collections.emptyList();
         }
         LOGGER.trace("Found test network mappings: " + testNetworkMappings.length);
         return Arrays.stream(testNetworkMappings)
            .map(TestNetworkMappingsMutator::fromTestNetworkMapping)
            .collect(Collectors.toList());
      });
   }

   @Override
   protected Promise<BooleanDrData> createMappings(
            InventoryMapper mapper,
            Collection<InventoryMappingData> mappings) {

      // Keep only the first mapping for each primary object
      Collection<TestNetworkMapping> mappingsList = mappings.stream()
         .collect(Collectors.toMap(
            InventoryMappingData::getPrimaryObject,
            TestNetworkMappingsMutator::toTestNetworkMapping,
            (testMapping1, testMapping2) -> testMapping1
         ))
         .values();

      // The merge function keeps the first value seen for each primary object. For example, inputs
      // A to X, A to Y and B to Z send two mappings, A to X and B to Z. The values come from the
      // map Collectors.toMap builds, so their order in the array need not match the input order.
      FuturePromise<Void> promise = new FuturePromise<>();
      mapper.addTestNetworkMappings(
            mappingsList.toArray(new TestNetworkMapping[mappingsList.size()]),
            promise
      );
      // True is produced only after the add call completes and carries nothing from the reply.
      return promise
            .thenApply(unused -> new BooleanDrData(true));
   }

   @Override
   protected Promise<Void> removeMappings(InventoryMapper mapper,
         ManagedObjectReference[] mappingsToRemove) {
      FuturePromise<Void> promise = new FuturePromise<>();
      // The references are forwarded unchanged and the mapper's promise is returned as is.
      mapper.removeTestNetworkMappings(mappingsToRemove, promise);
      return promise;
   }

   @Override
   protected Promise<BooleanDrData> createPlaceholderMapping(InventoryMapperPeer imPeer,
                                                             InventoryMappingData mapping) {
      // Fails through the promise instead of throwing, so callers see the error in the same chain
      // as any other server failure.
      return Promises.reject(
              new UnsupportedOperationException("createPlaceholderMapping() is not supported."));
   }
}
