/*
 * Converts test network mappings between vmodl InventoryMapperBase.TestNetworkMapping and
 * IeTestNetworkMapping id pairs, in the same way as the folder mapping conversion. Export turns
 * the key and testNetwork references into ids through the export context's IdBuilder and keeps
 * only the pairs that IeMapping.fromCurrentPair accepts. Import resolves both ids through an
 * InventoryLookup in getTestNetworkMapping. An unresolved id is logged and added to the import
 * context's errors, and that pair is dropped while the other pairs still convert.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryTestNetworkMappingConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(InventoryTestNetworkMappingConverter.class);

   public static IeTestNetworkMapping[] fromVmodl(InventoryMapperBase.TestNetworkMapping[] testNetworks) {
      // Null or empty input gives an empty array, not null.
      if (ArrayUtils.isEmpty(testNetworks)) {
         return new IeTestNetworkMapping[0];
      }
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      return Arrays.stream(testNetworks)
            .map(testNetwork -> new IeTestNetworkMapping(
                  idBuilder.buildId(testNetwork.key),
                  idBuilder.buildId(testNetwork.testNetwork)
            ))
            .filter(IeMapping::fromCurrentPair)
            .toArray(IeTestNetworkMapping[]::new);
   }

   public static InventoryMapperBase.TestNetworkMapping[] toVmodl(
         IeTestNetworkMapping[] ieMappings,
         InventoryExtractor.InventoryLookup inventory) {
      // Null or empty input returns null here, which differs from fromVmodl.
      if (ArrayUtils.isEmpty(ieMappings)) {
         return null;
      }
      // Pairs that fail to resolve come back as null and are filtered out. If every pair fails,
      // the result is an empty array rather than null.
      return Arrays.stream(ieMappings).map(ieMapping -> getTestNetworkMapping(ieMapping, inventory))
            .filter(Objects::nonNull)
            .toArray(InventoryMapperBase.TestNetworkMapping[]::new);
   }

   /**
    * Resolves the primary id before the secondary one, so when both are unknown only the primary
    * error is recorded. Returns null to signal that the caller should skip the pair.
    */
   private static InventoryMapperBase.TestNetworkMapping getTestNetworkMapping(IeTestNetworkMapping ieMapping,
         InventoryExtractor.InventoryLookup inventory) {
      String primaryId = ieMapping.getPrimary();
      ManagedObjectReference primary = inventory.get(primaryId);
      if (primary == null) {
         String message = ImpexL10N.localize("mappings.testNetwork.primary", primaryId);
         LOGGER.warn(message);
         ImpexImportSrmContext.get().addError(message);
         return null;
      }
      String secondaryId = ieMapping.getSecondary();
      ManagedObjectReference secondary = inventory.get(secondaryId);
      if (secondary == null) {
         String message = ImpexL10N.localize("mappings.testNetwork.secondary", secondaryId);
         LOGGER.warn(message);
         ImpexImportSrmContext.get().addError(message);
         return null;
      }

      LOGGER.info("Adding test network mapping with ids {} {}.", primaryId, secondaryId);

      return new InventoryMapperBase.TestNetworkMapping(primary, secondary);
   }

}
