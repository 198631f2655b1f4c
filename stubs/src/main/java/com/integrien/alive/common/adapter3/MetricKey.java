/* Stand-in for the monitoring host's adapter SDK: the path of a metric, e.g. group then name. */
package com.integrien.alive.common.adapter3;

import java.util.Arrays;

public class MetricKey {

   private final String[] _keys;

   public MetricKey(String[] keys) {
      _keys = keys.clone();
   }

   /** The path joined with "|", e.g. "Details|Name". */
   public String getMetric() {
      return String.join("|", _keys);
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof MetricKey && Arrays.equals(_keys, ((MetricKey) other)._keys);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(_keys);
   }

   @Override
   public String toString() {
      return getMetric();
   }
}
