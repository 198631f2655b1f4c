/*
 * Copies key-value pairs between the server KeyValue type and exported IeKeyValue records, in both
 * directions.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.vim.KeyValue;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(KeyValueConverter.class);
   
   /**
    * Null and empty input are treated the same way: both log at debug and return an empty array.
    * Otherwise each pair is copied in order.
    */
   public static IeKeyValue[] fromVmodl(KeyValue[] keyValues) {
      if (ArrayUtils.isEmpty(keyValues)) {
         LOGGER.debug("KeyValues are null.");
         return new IeKeyValue[]{};
      }
      return Arrays.stream(keyValues)
            .map(keyValue -> new IeKeyValue(keyValue.key, keyValue.value))
            .toArray(IeKeyValue[]::new);
   }
   
   /**
    * Unlike fromVmodl, null input returns null, while an empty array returns an empty array. Data
    * that was missing on export is therefore read back as empty arrays, not nulls.
    */
   public static KeyValue[] toVmodl(IeKeyValue[] ieKeyValues) {
      if (ieKeyValues == null) {
         LOGGER.debug("IeKeyValues are null.");
         return null;
      }
      return Arrays.stream(ieKeyValues)
            .map(ieKeyValue -> new KeyValue(ieKeyValue.getKey(), ieKeyValue.getValue()))
            .toArray(KeyValue[]::new);
   }

}
