/*
 * Maps an array of datastore references to IeDatastore objects, each with an id from idBuilder and
 * the name read from pcResult.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class DatastoreConverter implements ConfigurableConverter {
   public static List<IeDatastore> fromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult,
         ManagedObjectReference[] datastores) {
      // ArrayUtils.isEmpty is true for both null and zero length, so either gives the immutable
      // empty list.
      if (ArrayUtils.isEmpty(datastores)) {
         return Collections.emptyList();
      }
      // The sequential stream keeps the array's order, so datastore i in the input is element i in
      // the list.
      return Arrays
            .stream(datastores)
            .map(datastore -> {
               IeDatastore ieDatastore = new IeDatastore();
               ieDatastore.setId(idBuilder.buildId(datastore));
               String name = (String) pcResult.getProperty(datastore, "name");
               ieDatastore.setName(name);
               return ieDatastore;
            }).collect(Collectors.toList());
   }
}
