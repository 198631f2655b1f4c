/*
 * Builds vROps metric samples stamped with the current wall-clock time, keyed by the given key
 * parts; the two overloads differ only in carrying a text or numeric value.
 */
package com.vmware.srm.vrops.util;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;

public class MetricsUtil {

    public static MetricData createData(String value, String... keys) {
        MetricKey key = new MetricKey(keys);
        return new MetricData(key, System.currentTimeMillis(), value);
    }

    public static MetricData createData(double value, String... keys) {
        MetricKey key = new MetricKey(keys);
        return new MetricData(key, System.currentTimeMillis(), value);
    }
}
