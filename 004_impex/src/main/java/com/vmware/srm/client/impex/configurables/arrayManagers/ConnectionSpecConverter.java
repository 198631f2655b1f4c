/*
 * Converts adapter connection specs read from the server into export records.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class ConnectionSpecConverter implements ConfigurableConverter {

   /**
    * A null or empty input gives a zero-length array, never null. Each spec's key is copied as is,
    * and its opaque and address arrays go through KeyValueConverter, which turns missing ones into
    * empty arrays.
    */
   public static IeConnectionSpec[] fromVmodl(AdapterConnectionSpec[] connectionSpecs) {
      if (ArrayUtils.isEmpty(connectionSpecs)) {
         return new IeConnectionSpec[0];
      }

      return Arrays.stream(connectionSpecs)
            .map(connectionSpec -> new IeConnectionSpec(
                  connectionSpec.key, KeyValueConverter.fromVmodl(connectionSpec.opaque),
                  KeyValueConverter.fromVmodl(connectionSpec.address)))
            .toArray(IeConnectionSpec[]::new);
   }
}
