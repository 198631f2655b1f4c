package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkMappingsConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(NetworkMappingsConverter.class);

   /**
    * Convert inventory mappings and IP customization rules from PC to IE.
    * @param networkMappings Network mapping from PC.
    * @param ipSubnetMappings IP customizations rules from PC.
    * @return network mappings and IP customization rules for IE.
    */
   public static IeNetworkMapping[] fromVmodl(
         InventoryMapperBase.NetworkMapping[] networkMappings,
         IpSubnetMapper.IPSubnetMapping[] ipSubnetMappings) {

      // Null or empty input gives an empty array, never null, so export callers can iterate the
      // result directly.
      if (ArrayUtils.isEmpty(networkMappings)) {
         return new IeNetworkMapping[0];
      }

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      // IP customization rules are picked per primary/secondary pair. Pairs rejected by
      // IeMapping::fromCurrentPair are dropped after their ids are built, so the result can be
      // shorter than the input.
      return Arrays.stream(networkMappings)
            .map(mapping -> new IeNetworkMapping(
                  idBuilder.buildId(mapping.primaryObject),
                  idBuilder.buildId(mapping.secondaryObject),
                  IpCustomizationRuleConverter.fromVmodl(ipSubnetMappings, mapping.primaryObject, mapping.secondaryObject)
            ))
            .filter(IeMapping::fromCurrentPair)
            .toArray(IeNetworkMapping[]::new);
   }

   /**
    * Convert network mapping and IP customization rules from IE to PC
    * @param ieNetworkMapping - An array of network mapping.
    * @param inventory - A lookup which contains all required network objects.
    * @return map of Network mapping - IP customization rule pairs.
    */
   public static Map<InventoryMapperBase.NetworkMapping, IeIPCustomizationRule[]> toVmodl(
         IeNetworkMapping[] ieNetworkMapping,
         InventoryExtractor.InventoryLookup inventory) {

      // Unlike fromVmodl, null input gives null here, not an empty map. An empty array gives an
      // empty map.
      if (ieNetworkMapping == null) {
         LOGGER.debug("Network mappings are null.");
         return null;
      }

      final Map<InventoryMapperBase.NetworkMapping, IeIPCustomizationRule[]> mappingToRule = new HashMap<>();

      for (IeNetworkMapping networkMapping : ieNetworkMapping) {
         String primaryId = networkMapping.getPrimary();
         ManagedObjectReference primary = inventory.get(primaryId);
         // A mapping with either end missing from the inventory is skipped with a warning, and the
         // rest still import. The secondary is looked up only after the primary resolves.
         if (primary == null) {
            LOGGER.warn("Primary mapping network {} not found.", primaryId);
            continue;
         }

         String secondaryId = networkMapping.getSecondary();
         ManagedObjectReference secondary = inventory.get(secondaryId);
         if (secondary == null) {
            LOGGER.warn("Secondary mapping network {} not found.", secondaryId);
            continue;
         }

         LOGGER.info("Adding network mapping with ids {} {}.", primaryId, secondaryId);

         IeIPCustomizationRule[] rules = networkMapping.getRules();
         InventoryMapperBase.NetworkMapping mapping = new InventoryMapperBase.NetworkMapping(primary, secondary, null);
         // An entry's rules may be null and are stored as given.
         mappingToRule.put(mapping, rules);
      }

      return mappingToRule;
   }
}
