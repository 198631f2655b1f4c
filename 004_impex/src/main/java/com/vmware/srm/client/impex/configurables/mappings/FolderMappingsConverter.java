/*
 * Converts folder mappings between the vmodl InventoryMapperBase.FolderMapping form and the
 * exportable IeFolderMapping form, which holds string ids. Export turns each primary and secondary
 * reference into an id through the export context's IdBuilder and keeps only the pairs that
 * IeMapping.fromCurrentPair accepts. Import resolves both ids through an InventoryLookup. A pair
 * with an id that cannot be resolved is logged, added to the import context's error list and
 * dropped, while the other pairs still import.
 */
package com.vmware.srm.client.impex.configurables.mappings;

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

public class FolderMappingsConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(FolderMappingsConverter.class);

   public static IeFolderMapping[] fromVmodl(InventoryMapperBase.FolderMapping[] folders) {
      // Null or empty input gives an empty array rather than null, so the folders stored in
      // IeMappings on export are never null.
      if (ArrayUtils.isEmpty(folders)) {
         return new IeFolderMapping[0];
      }
      // The IdBuilder is fetched once from the export context and reused for every element of the
      // stream.
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      return Arrays.stream(folders)
            .map(folder -> new IeFolderMapping(
                  idBuilder.buildId(folder.primaryObject),
                  idBuilder.buildId(folder.secondaryObject)
            ))
            .filter(IeMapping::fromCurrentPair)
            .toArray(IeFolderMapping[]::new);
   }

   public static InventoryMapperBase.FolderMapping[] toVmodl(
         IeFolderMapping[] ieMappings,
         InventoryExtractor.InventoryLookup inventory) {
      // Unlike fromVmodl, null or empty input returns null here rather than an empty array, so
      // callers must handle null.
      if (ArrayUtils.isEmpty(ieMappings)) {
         return null;
      }

      return Arrays.stream(ieMappings).map(ieMapping -> {
         String primaryId = ieMapping.getPrimary();
         ManagedObjectReference primary = inventory.get(primaryId);
         // The primary is checked before the secondary, so a pair with both ids unresolved reports
         // only the primary error.
         if (primary == null) {
            String message = ImpexL10N.localize("mappings.folder.primary", primaryId);
            LOGGER.warn(message);
            ImpexImportSrmContext.get().addError(message);
            // Returning null marks the pair as skipped, and the nonNull filter removes it; for
            // example, three mappings where one secondary id is unknown yield a two-element array
            // and one recorded error.
            return null;
         }

         String secondaryId = ieMapping.getSecondary();
         ManagedObjectReference secondary = inventory.get(secondaryId);
         if (secondary == null) {
            String message = ImpexL10N.localize("mappings.folder.secondary", secondaryId);
            LOGGER.warn(message);
            ImpexImportSrmContext.get().addError(message);
            return null;
         }

         LOGGER.info("Adding folder mapping with ids {} {}.", primaryId, secondaryId);

         InventoryMapperBase.FolderMapping mapping = new InventoryMapperBase.FolderMapping();
         mapping.primaryObject = primary;
         mapping.secondaryObject = secondary;

         return mapping;
      })
      .filter(Objects::nonNull)
      .toArray(InventoryMapperBase.FolderMapping[]::new);
   }

}
