package com.vmware.srm.client.topology.impl.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Port of the o11n IndexUtils.indexBy: groups values by key, keeping iteration order within each
 * list. A null or empty input gives an immutable empty map.
 */
public class IndexUtils {
   public static <K, V> Map<K, List<V>> indexBy(Collection<V> coll, Indexer<K, V> indexer) {
      if (coll == null || coll.isEmpty()) {
         return Collections.emptyMap();
      }

      Map<K, List<V>> result = new HashMap<>();
      for (V value : coll) {
         result.computeIfAbsent(indexer.getKey(value), k -> new ArrayList<>()).add(value);
      }
      return result;
   }

   public interface Indexer<K, V> {
      K getKey(V value);
   }
}
