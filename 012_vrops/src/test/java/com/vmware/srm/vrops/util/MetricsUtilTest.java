/*
 * Checks that MetricsUtil.createData builds the same metric as a MetricData constructed directly,
 * once with a string value and once with a double value. Each test compares the metric id, key,
 * string value and value but not the timestamp, because the expected and actual objects are
 * created at different moments.
 */
package com.vmware.srm.vrops.util;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;

import org.junit.Assert;
import org.junit.Test;

/**
 * Metrics util testing.
 */
public class MetricsUtilTest {
   @Test
   public void createDataStringTest() {
      // The key path lists the group first and then the metric name, the same order as the
      // trailing createData arguments.
      MetricKey metricKeyExpected = new MetricKey(new String[] { "Details", "Metric Name" });
      MetricData metricDataExpected = new MetricData(metricKeyExpected, System.currentTimeMillis(), "valueNotNull");

      // The value comes first, followed by the key parts in path order.
      MetricData metricDataActual = MetricsUtil.createData("valueNotNull", "Details", "Metric Name");

      // Assert equals MetricKey Id
      Assert.assertEquals(metricDataExpected.getMetricId(), metricDataActual.getMetricId());

      // Assert equals MetricKey
      Assert.assertEquals(metricDataExpected.getMetricKey(), metricDataActual.getMetricKey());

      // Assert equals StringValue
      Assert.assertEquals(metricDataExpected.getStringValue(), metricDataActual.getStringValue());

      // Assert equals Value
      Assert.assertEquals(metricDataExpected.getValue(), metricDataActual.getValue());
   }

   @Test
   public void createDataDoubleTest() {
      MetricKey metricKeyExpected = new MetricKey(new String[] { "Details", "Metric Name" });
      // The double 76.5 also goes first, so both createData calls share one argument order.
      MetricData metricDataExpected = new MetricData(metricKeyExpected, System.currentTimeMillis(), 76.5);

      MetricData metricDataActual = MetricsUtil.createData(76.5, "Details", "Metric Name");

      // Assert equals MetricKey Id
      Assert.assertEquals(metricDataExpected.getMetricId(), metricDataActual.getMetricId());

      // Assert equals MetricKey
      Assert.assertEquals(metricDataExpected.getMetricKey(), metricDataActual.getMetricKey());

      // Assert equals StringValue
      Assert.assertEquals(metricDataExpected.getStringValue(), metricDataActual.getStringValue());

      // Assert equals Value
      Assert.assertEquals(metricDataExpected.getValue(), metricDataActual.getValue());
   }
}
