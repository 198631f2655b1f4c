/*
 * Stand-in for the monitoring host's adapter SDK: the resources an adapter found (new ones for the
 * host to accept) and the parent-to-children relationships it reports.
 */
package com.integrien.alive.common.adapter3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

public class DiscoveryResult {

   public enum StateChangeEnum {
      NOTEXIST
   }

   private final ResourceConfig _adapterInstResource;
   private final List<ResourceConfig> _resources = new ArrayList<>();
   private final Map<ResourceKey, List<ResourceKey>> _relationships = new LinkedHashMap<>();

   public DiscoveryResult(ResourceConfig adapterInstResource) {
      _adapterInstResource = adapterInstResource;
   }

   public ResourceConfig getAdapterInstResource() {
      return _adapterInstResource;
   }

   public synchronized void addResource(ResourceConfig resource) {
      _resources.add(resource);
   }

   public synchronized List<ResourceConfig> getResources() {
      return new ArrayList<>(_resources);
   }

   /** Takes the relationships as they are now; a later set on the same instance needs another add. */
   public synchronized void addRelationships(Relationships relationships) {
      _relationships.putAll(relationships.getRelationships());
   }

   public synchronized Map<ResourceKey, List<ResourceKey>> getRelationships() {
      return new LinkedHashMap<>(_relationships);
   }
}
