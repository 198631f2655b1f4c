/* Stand-in for the monitoring host's adapter SDK: one value of a metric at a time, a text or a number. */
package com.integrien.alive.common.adapter3;

public class MetricData {

   private final MetricKey _key;
   private final long _timestamp;
   private final String _stringValue;
   private final Double _value;

   public MetricData(MetricKey key, long timestamp, String value) {
      this(key, timestamp, value, null);
   }

   public MetricData(MetricKey key, long timestamp, double value) {
      this(key, timestamp, null, value);
   }

   private MetricData(MetricKey key, long timestamp, String stringValue, Double value) {
      _key = key;
      _timestamp = timestamp;
      _stringValue = stringValue;
      _value = value;
   }

   /** The metric's path, the same for every value of the metric. */
   public String getMetricId() {
      return _key.getMetric();
   }

   public MetricKey getMetricKey() {
      return _key;
   }

   public long getTimestamp() {
      return _timestamp;
   }

   /** The text value, or null for a number. */
   public String getStringValue() {
      return _stringValue;
   }

   /** The number value, or null for a text. */
   public Double getValue() {
      return _value;
   }

   @Override
   public String toString() {
      return _key + "=" + (_stringValue != null ? _stringValue : _value);
   }
}
