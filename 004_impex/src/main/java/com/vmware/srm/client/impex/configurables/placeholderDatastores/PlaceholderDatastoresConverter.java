/*
 * Fills an IePlaceholderDatastores from placeholder datastore infos during export, turning each
 * info's key into an id through the export context's IdBuilder, and hands back the same object it
 * was given.
 */
package com.vmware.srm.client.impex.configurables.placeholderDatastores;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class PlaceholderDatastoresConverter implements ConfigurableConverter {
   public static IePlaceholderDatastores fromVmodl(IePlaceholderDatastores placeholderDatastores,
                                                   PlaceholderDatastoreManager.PlaceholderDatastoreInfo[] infos) {
      // With null infos the object comes back unchanged, so any datastores it already holds are
      // kept.
      if (infos == null) {
         return placeholderDatastores;
      }

      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      // Replaces the whole list. Keys for which buildId returns null are dropped, so three infos
      // can yield fewer than three ids, in the original order.
      placeholderDatastores.setDatastores(
            Arrays.stream(infos)
                  .map(PlaceholderDatastoreManager.DatastoreInfo::getKey)
                  .map(idBuilder::buildId)
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList())
      );

      return placeholderDatastores;
   }
}
