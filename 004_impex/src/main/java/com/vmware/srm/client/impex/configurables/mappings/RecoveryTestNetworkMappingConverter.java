package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoveryTestNetworkMappingConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryTestNetworkMappingConverter.class);

   /**
    * Convert test network mapping pairs from PC to IE.
    * @param recoveryPlan The recovery plan.
    * @param ieRecoveryPlan IE object of a plan.
    * @param pcResult A reference to cached PC result.
    * @return Network mappings for IE.
    */
   public static List<IeTestNetworkMapping> fromVmodl(
         ManagedObjectReference recoveryPlan,
         IeRecoveryPlan ieRecoveryPlan,
         PcResult pcResult) {

      // The property read depends on whether the recovery site is local. The cast expects a
      // TestNetworkMapping array or null.
      TestNetworkMapping[] networkMappings;

      if (ieRecoveryPlan.isRecoverySiteLocal()) {
         networkMappings = (TestNetworkMapping[]) pcResult.getProperty(recoveryPlan,
               RECOVERY_PLAN.LOCAL_SETTINGS_.TEST_NETWORK_MAPPINGS);
      } else {
         networkMappings = (TestNetworkMapping[]) pcResult.getProperty(recoveryPlan,
               RECOVERY_PLAN.REMOTE_SETTINGS_.TEST_NETWORK_MAPPINGS);
      }

      // A missing or empty property gives Collections.emptyList(), which is immutable, so callers
      // must not add to it.
      if (ArrayUtils.isEmpty(networkMappings)) {
         return Collections.emptyList();
      }

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      // The mapping key becomes the primary id and the test network becomes the secondary id.
      // Pairs that fail IeMapping::fromCurrentPair are dropped.
      return Arrays.stream(networkMappings)
            .map(mapping -> new IeTestNetworkMapping(
                  idBuilder.buildId(mapping.getKey()),
                  idBuilder.buildId(mapping.getTestNetwork())
            ))
            .filter(IeMapping::fromCurrentPair)
            .collect(Collectors.toList());
   }

   /**
    * Convert test network mapping pairs from IE to PC.
    * @param ieNetworks Array of uid-uid mapping pairs as exported by IE.
    * @param inventory Lookup which contains a table of the IE ids and the respective instances of the Managed objects.
    * @return Array of test network mapping pairs which can be verified by PC.
    */
   public static TestNetworkMapping[] toVmodl(List<IeTestNetworkMapping> ieNetworks,
         InventoryExtractor.InventoryLookup inventory) {

      // Null input gives null, not an empty array.
      if (ieNetworks == null) {
         LOGGER.debug("IeTestNetworkMappings is null.");
         return null;
      }

      TestNetworkMapping[] mappings = ieNetworks.stream()
            .map(ieMapping -> convertTestNetworkMapping(ieMapping, inventory))
            .filter(Objects::nonNull)
            .toArray(TestNetworkMapping[]::new);

      // An empty result is also reported as null. This covers empty input and the case where every
      // entry failed to resolve, so callers cannot tell these apart from null input.
      if (ArrayUtils.isEmpty(mappings)) {
         LOGGER.debug("TestNetworkMappings is empty or null.");
         return null;
      }

      return mappings;
   }

   /**
    * Returns null when either id is not in the inventory. The caller filters nulls, so an
    * unresolved pair drops only itself.
    */
   private static TestNetworkMapping convertTestNetworkMapping(
         IeTestNetworkMapping ieMapping, InventoryExtractor.InventoryLookup inventory) {

      String primary = ieMapping.getPrimary();
      String secondary = ieMapping.getSecondary();

      ManagedObjectReference key = inventory.get(primary);
      if (key == null) {
         LOGGER.warn("Test Network Mapping key with id {} not found", primary);
         return null;
      }
      ManagedObjectReference testNetwork = inventory.get(secondary);
      if (testNetwork == null) {
         LOGGER.warn("Test Network with id {} not found", secondary);
         return null;
      }
      return new TestNetworkMapping(key, testNetwork);
   }
}
