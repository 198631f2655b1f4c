/*
 * Groups a collection into a map from a computed key to the values sharing that key, each list
 * kept in iteration order. The GUID variant keys managed object references by server GUID.
 */
package com.vmware.srm.o11n.util.pcutil;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;

public class IndexUtils {
   public static <K,V> Map<K, List<V>> indexBy(Collection<V> coll, Indexer<K,V> indexer) {
      // Null or empty input yields an immutable empty map, and any other input a new mutable
      // HashMap.
      if (CollectionUtils.isEmpty(coll)) {
         return Collections.emptyMap();
      }

      Map<K, List<V>> result = new HashMap<>();
      for (V value : coll) {
         K key = indexer.getKey(value);

         // For example, refs m1 and m2 with GUID "A" and m3 with "B" give {A=[m1,m2], B=[m3]}; a
         // null element in indexByGuid fails validation.
         List<V> values = result.computeIfAbsent(key, k -> new ArrayList<>());
         values.add(value);
      }

      return result;
   }

   public interface Indexer<K, V> {
      K getKey(V value);
   }

   public static Map<String, List<ManagedObjectReference>> indexByGuid(Collection<ManagedObjectReference> morefs) {
      return indexBy(morefs, value -> {
         Validate.notNull(value, "value");
         return value.getServerGuid();
      });
   }

}
