/*
 * Contract for resources the adapter reports, each giving its key, its metrics and its children.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.ArrayList;
import java.util.List;

public interface ResourceInterface {
   ResourceKey getResourceKey();
   List<MetricData> getMetricData();
   default List<ResourceKey> getChildResorceKeys() {
      List<ResourceKey> result = new ArrayList<>();
      // Child keys follow the child list order, and no children give an empty list.
      getChildResources().forEach(resource -> result.add(resource.getResourceKey()));
      return result;
   }
   List<ResourceInterface> getChildResources();
}
