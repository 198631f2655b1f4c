/*
 * Converts between the map of configurable lists keyed by type and the ListWrapper form that JAXB
 * writes, one MapEntry per map entry.
 */
package com.vmware.srm.client.impex.tool.adapter;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MapAdapter extends XmlAdapter<ListWrapper, Map<String, List<? extends Configurable>>> {
   @Override
   public ListWrapper marshal(Map<String, List<? extends Configurable>> map) {
      ListWrapper wrapper = new ListWrapper();
      // Entries follow the map's iteration order, and each list is placed in its MapEntry as is,
      // not copied.
      wrapper.setEntry(
            map.entrySet().stream().map(entry -> {
               MapEntry mapEntry = new MapEntry();
               mapEntry.setKey(entry.getKey());
               mapEntry.setValue(entry.getValue());
               return mapEntry;
            }).collect(Collectors.toList()));
      return wrapper;
   }

   @Override
   public Map<String, List<? extends Configurable>> unmarshal(ListWrapper listWrapper) {
      // LinkedHashMap keeps the document's entry order; if two entries share a key, the later one
      // replaces the earlier.
      Map<String, List<? extends Configurable>> map = new LinkedHashMap<>();
      for (MapEntry mapEntry : listWrapper.getEntry()) {
         map.put(mapEntry.getKey(), mapEntry.getValue());
      }
      return map;
   }
}
