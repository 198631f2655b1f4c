/*
 * Converts resource pool mappings in both directions between the server form and the import/export
 * form. Export turns each mapping's primary and secondary managed object references into ids
 * through the shared id builder, and keeps only the mappings that pass the
 * IeMapping::fromCurrentPair filter. Import resolves both ids of each pair through the inventory
 * lookup and leaves out any pair with a side that cannot be found. Neither direction returns null:
 * a null or empty input gives an empty array.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcePoolMappingsConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(ResourcePoolMappingsConverter.class);

   /**
    * Convert resource pool mapping from PC to IE.
    * @param resourcePoolMappings Resource pool pcMapping from PC.
    * @return Resource pool mappings for IE.
    */
   public static IeResourceMapping[] fromVmodl(
         InventoryMapperBase.ResourcePoolMapping[] resourcePoolMappings) {

      // A null or zero-length array returns an empty array rather than null, so callers can
      // iterate over the result without a null check.
      if (ArrayUtils.isEmpty(resourcePoolMappings)) {
         return new IeResourceMapping[0];
      }

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      return Arrays.stream(resourcePoolMappings)
            .map(mapping -> new IeResourceMapping(
                  idBuilder.buildId(mapping.primaryObject),
                  idBuilder.buildId(mapping.secondaryObject)
            )).filter(IeMapping::fromCurrentPair)
            .toArray(IeResourceMapping[]::new);
   }

   /**
    * Convert resource pool pcMapping from IE to PC.
    * @param ieMappings An array of resource mapping.
    * @param inventory A lookup which contains all required resource pool objects.
    * @return An array of resource pool mappings.
    */
   public static InventoryMapperBase.ResourcePoolMapping[] toVmodl(IeResourceMapping[] ieMappings,
         InventoryExtractor.InventoryLookup inventory) {

      // Same empty-array contract as export, so an import with no resource mappings yields an
      // empty array that can be passed on directly.
      if (ArrayUtils.isEmpty(ieMappings)) {
         return new InventoryMapperBase.ResourcePoolMapping[0];
      }

      return Arrays.stream(ieMappings)
            .map(ieMapping -> {
               String primaryId = ieMapping.getPrimary();
               ManagedObjectReference primary = inventory.get(primaryId);
               // An unresolved primary id logs a warning and maps to null. The nonNull filter
               // below removes it, so only this pair is skipped and the remaining mappings still
               // convert.
               if (primary == null) {
                  LOGGER.warn("Primary resource mapping {} not found.", primaryId);
                  return null;
               }

               String secondaryId = ieMapping.getSecondary();
               ManagedObjectReference secondary = inventory.get(secondaryId);
               // The secondary is checked only after the primary resolves, so a pair missing both
               // sides logs only the primary warning.
               if (secondary == null) {
                  LOGGER.warn("Secondary resource mapping {} not found.", secondaryId);
                  return null;
               }

               LOGGER.info("Adding resource mapping with ids {} {}.", primaryId, secondaryId);

               return new InventoryMapperBase.ResourcePoolMapping(primary, secondary, null);
            })
            .filter(Objects::nonNull)
            .toArray(InventoryMapperBase.ResourcePoolMapping[]::new);
   }
}
