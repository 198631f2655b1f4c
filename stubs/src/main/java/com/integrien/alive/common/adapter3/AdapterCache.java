/* Stand-in for the monitoring host's adapter SDK: the resources the host accepted for an adapter instance. */
package com.integrien.alive.common.adapter3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

public class AdapterCache {

   private final Map<ResourceKey, ResourceConfig> _resources = new LinkedHashMap<>();

   public synchronized Collection<ResourceConfig> getMonitoringResources() {
      return new ArrayList<>(_resources.values());
   }

   public synchronized ResourceConfig get(ResourceKey key) {
      return _resources.get(key);
   }

   /** Host side: accepts the resource, giving it the next resource id. */
   public synchronized void add(ResourceConfig resource) {
      resource.setResourceId(_resources.size() + 1);
      _resources.put(resource.getResourceKey(), resource);
   }
}
