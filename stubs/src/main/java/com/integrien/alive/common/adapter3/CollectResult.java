/* Stand-in for the monitoring host's adapter SDK: what one collection of an adapter reports to the host. */
package com.integrien.alive.common.adapter3;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one metric list and one state change per resource key, a repeat replacing the earlier;
 * getters return copies.
 */
public class CollectResult {

   private DiscoveryResult _discoveryResult;
   private final Map<ResourceKey, List<MetricData>> _metrics = new LinkedHashMap<>();
   private final Map<ResourceKey, DiscoveryResult.StateChangeEnum> _stateChanges = new LinkedHashMap<>();

   public void setDiscoveryResult(DiscoveryResult discoveryResult) {
      _discoveryResult = discoveryResult;
   }

   public DiscoveryResult getDiscoveryResult() {
      return _discoveryResult;
   }

   public synchronized void addMetricData(ResourceKey key, List<MetricData> metrics) {
      _metrics.put(key, metrics);
   }

   public synchronized Map<ResourceKey, List<MetricData>> getMetricData() {
      return new LinkedHashMap<>(_metrics);
   }

   public synchronized void changeResourceState(ResourceKey key, DiscoveryResult.StateChangeEnum state) {
      _stateChanges.put(key, state);
   }

   public synchronized Map<ResourceKey, DiscoveryResult.StateChangeEnum> getStateChanges() {
      return new LinkedHashMap<>(_stateChanges);
   }
}
