/*
 * Computes the connect and read timeouts once, when the class loads, from two JVM system
 * properties. Each value falls back to its default when the property is missing or not an integer,
 * is then raised to at least that default, and is logged once. ClientUtils passes these values to
 * the HTTP settings as millisecond timeouts.
 */
package com.vmware.srm.vcops.connections.vmodl.connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionParams {

    /**
     * Declared above the timeout fields because static initializers run in textual order, and
     * getIntValue may log a parse error while those fields are being set.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionParams.class);

    private static final String CONNECT_TIMEOUT_KEY = "srmPluginSocketConnectTimeout";
    private static final String SOCKET_TIMEOUT_KEY = "srmPluginSocketReadTimeout";

    private static final int	SOCKET_TIMEOUT_DEFAULT	= 30000;
    private static final int	CONNECT_TIMEOUT_DEFAULT	= 20000;

    /**
     * Math.max makes the default a floor: the property value "5000" yields 20000, while "60000" is
     * kept.
     */
    private static final int	CONNECT_TIMEOUT	        = Math.max(
            getIntValue(CONNECT_TIMEOUT_KEY, CONNECT_TIMEOUT_DEFAULT), CONNECT_TIMEOUT_DEFAULT);
    private static final int	SOCKET_TIMEOUT	        = Math.max(
            getIntValue(SOCKET_TIMEOUT_KEY, SOCKET_TIMEOUT_DEFAULT), SOCKET_TIMEOUT_DEFAULT);

    static {
        // This block comes after the field declarations, so the logged values are the computed
        // ones and not zero.
        logSettings();
    }

    private static int getIntValue(String sysKey, int defaultValue) {
        String value = System.getProperty(sysKey);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            String msg = String.format("Failed to parse value for key '%s'.", sysKey);
            LOGGER.error(msg, nfe);
            return defaultValue;
        }
    }

    private static void logSettings() {
        StringBuilder timeoutMsg = new StringBuilder();
        timeoutMsg.append("\n");
        timeoutMsg.append("SRM Client Plugin connection settings:");

        timeoutMsg.append("\n");
        timeoutMsg.append(CONNECT_TIMEOUT_KEY);
        timeoutMsg.append(": ");
        timeoutMsg.append(CONNECT_TIMEOUT);

        timeoutMsg.append("\n");
        timeoutMsg.append(SOCKET_TIMEOUT_KEY);
        timeoutMsg.append(": ");
        timeoutMsg.append(SOCKET_TIMEOUT);

        LOGGER.info(timeoutMsg.toString());
    }

    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    public static int getSocketTimeout() {
        return SOCKET_TIMEOUT;
    }
}
