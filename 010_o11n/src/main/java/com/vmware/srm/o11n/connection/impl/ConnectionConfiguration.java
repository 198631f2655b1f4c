package com.vmware.srm.o11n.connection.impl;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.srm.o11n.model.ConfigurationSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the connection limits read from the endpoint configuration named CONNECTION_CONFIG_NAME,
 * or the defaults below when that configuration cannot be read.
 */
@Component
public class ConnectionConfiguration {

    public static final String CONNECTION_CONFIG_NAME = "srm-plugin.connection.config";
    public static final String MAX_CONNECTIONS = "max.connections";
    public static final String CONNECT_TIMEOUT = "connect.timeout";
    public static final String SESSION_TIMEOUT = "session.timeout";

    public static final Integer DEFAULT_MAX_CONNECTIONS = 5;
    /**
     * Seconds: 7200 is two hours; save() requires at least 300.
     */
    public static final Integer DEFAULT_SESSION_TIMEOUT = 7200;
    /**
     * Milliseconds: 30000 is 30 seconds; save() requires at least 1000.
     */
    public static final Integer DEFAULT_CONNECTION_TIMEOUT = 30000;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionConfiguration.class);
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(MAX_CONNECTIONS, DEFAULT_MAX_CONNECTIONS.toString());
        DEFAULTS.put(SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT.toString());
        DEFAULTS.put(CONNECT_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT.toString());
    }

    /**
     * Static so the instance returned by get() can reach it; every init() overwrites it with its
     * own injected service.
     */
    private static IEndpointConfigurationService _endpointConfigurationService;
    private static ConnectionConfiguration CONFIG;

    @Autowired
    private IEndpointConfigurationService _autowiredEndpointConfigurationService;

    /**
     * Volatile so readers on other threads see values set by load() or save() without locking.
     */
    private volatile int _maxConnections;
    private volatile int _sessionTimeout;
    private volatile int _connectTimeout;

    // Helper method to merge two collections of properties
    public static Map<String, String> mergeWithDefaults(Map<String, String> loadedConfig) {
        // Defaults go in first, so loaded entries replace them key by key. A key loaded with a
        // null value (missing from the stored config) keeps its default.
        Map<String, String> result = new HashMap<>();
        result.putAll(DEFAULTS);
        loadedConfig.forEach((key, value) -> result.put(key, value != null ? value : result.get(key)));
        return result;
    }

    public static ConnectionConfiguration get() {
        return CONFIG;
    }

    @PostConstruct
    public void init() {
        _endpointConfigurationService = _autowiredEndpointConfigurationService;

        // The first instance to initialise becomes the shared one returned by get(); later
        // instances still load their own values.
        if (CONFIG == null) {
            CONFIG = this;
        }

        try {
            // Only IOException falls back to defaults. A non-numeric stored value makes
            // getIntValue throw IllegalArgumentException out of init().
            load();
        } catch (IOException ioe) {
            LOGGER.error("Connection config {} could not be read. Using default values for the connection configurations.",
                    CONNECTION_CONFIG_NAME, ioe);
            initWithDefaults();
        }
    }

    public final int getMaxConnections() {
        return _maxConnections;
    }

    public final int getSessionTimeout() {
        return _sessionTimeout;
    }

    public final int getConnectTimeout() {
        return _connectTimeout;
    }

    /**
     * Inits the configuration with its default values.
     */
    private void initWithDefaults() {
        setConnectionValues(DEFAULTS);
    }

    /**
     * Used to load the configuration of the connection. Checks if the connection config file exists. If it does - loads
     * the stored config. If not - creates a new file with default setting values. If the file cannot be accessed for
     * some reason, the configuration will be using the default properties.
     */
    private void load() throws IOException {
        Map<String, String> loaded = new HashMap<>();

        IEndpointConfiguration connectionConfiguration =
            _endpointConfigurationService.getEndpointConfiguration(CONNECTION_CONFIG_NAME);

        if (connectionConfiguration == null) {
            LOGGER.error("Connection config {} could not be read. Creating a new {} connection config with default values.",
                CONNECTION_CONFIG_NAME, CONNECTION_CONFIG_NAME);
            createConnectionConfig();
            // The new stored copy and the in-memory values both come from DEFAULTS, so they agree.
            loaded.putAll(DEFAULTS);
        } else {
            loaded.put(MAX_CONNECTIONS, connectionConfiguration.getString(MAX_CONNECTIONS));
            loaded.put(SESSION_TIMEOUT, connectionConfiguration.getString(SESSION_TIMEOUT));
            loaded.put(CONNECT_TIMEOUT, connectionConfiguration.getString(CONNECT_TIMEOUT));

            loaded = mergeWithDefaults(loaded);
        }
        setConnectionValues(loaded);
    }

    /**
     * Used to save a new connection configuration.
     *
     * @param newConfigurationSettings
     *            New settings to be saved.
     */
    public void save(ConfigurationSettings newConfigurationSettings) {
        try {
            // Checked before anything is written, so invalid settings leave both the store and the
            // in-memory values unchanged.
            Validate.isTrue(newConfigurationSettings.getMaxConnections() != null
                && newConfigurationSettings.getMaxConnections() > 0,
                "Maximum number of connections must be a positive whole number.");
            Validate.isTrue(newConfigurationSettings.getSessionTimeout() != null
                && newConfigurationSettings.getSessionTimeout() >= 300,
                "Session timeout must be a positive whole number greater than or equal to 300 seconds (5 minutes).");
            Validate.isTrue(newConfigurationSettings.getConnectTimeout() != null
                && newConfigurationSettings.getConnectTimeout() >= 1000,
                "Connection timeout must be a positive whole number greater than or equal to 1000 milliseconds (1 second).");

            IEndpointConfiguration endpointConfiguration =
                _endpointConfigurationService.getEndpointConfiguration(CONNECTION_CONFIG_NAME);

            endpointConfiguration.setString(MAX_CONNECTIONS, newConfigurationSettings.getMaxConnections().toString());
            endpointConfiguration.setString(SESSION_TIMEOUT, newConfigurationSettings.getSessionTimeout().toString());
            endpointConfiguration.setString(CONNECT_TIMEOUT, newConfigurationSettings.getConnectTimeout().toString());

            _endpointConfigurationService.saveEndpointConfiguration(endpointConfiguration);

            // Values are read back from the saved configuration so the in-memory settings match
            // what was stored.
            Map<String, String> saved = new HashMap<>();
            saved.put(MAX_CONNECTIONS, endpointConfiguration.getString(MAX_CONNECTIONS));
            saved.put(SESSION_TIMEOUT, endpointConfiguration.getString(SESSION_TIMEOUT));
            saved.put(CONNECT_TIMEOUT, endpointConfiguration.getString(CONNECT_TIMEOUT));
            setConnectionValues(saved);
        } catch (IOException ioException) {
            // An IOException arrives before setConnectionValues runs, so the previous values stay
            // in effect.
            LOGGER.error("Connection config {} could not be saved. The connection will continue to use the previously saved config.",
                CONNECTION_CONFIG_NAME, ioException);
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Helper method for creating a new default configuration and saving it to local storage.
     *
     * @throws IOException
     *             Thrown when there is a problem saving the config file.
     */
    private void createConnectionConfig() throws IOException {
        IEndpointConfiguration newConnectionConfig = _endpointConfigurationService
            .newEndpointConfiguration(CONNECTION_CONFIG_NAME);

        newConnectionConfig.setString(MAX_CONNECTIONS, DEFAULTS.get(MAX_CONNECTIONS));
        newConnectionConfig.setString(SESSION_TIMEOUT, DEFAULTS.get(SESSION_TIMEOUT));
        newConnectionConfig.setString(CONNECT_TIMEOUT, DEFAULTS.get(CONNECT_TIMEOUT));

        _endpointConfigurationService.saveEndpointConfiguration(newConnectionConfig);
    }

    private void setConnectionValues(Map<String, String> kvPairs) {
        _maxConnections = getIntValue(kvPairs, MAX_CONNECTIONS);
        _sessionTimeout = getIntValue(kvPairs, SESSION_TIMEOUT);
        _connectTimeout = getIntValue(kvPairs, CONNECT_TIMEOUT);
    }

    /**
     * Parse to int given key from given map
     */
    private int getIntValue(Map<String, String> configMap, String propName) {
        try {
            // Integer.parseInt rejects null and non-numeric text; the key name becomes the
            // exception message.
            return Integer.parseInt(configMap.get(propName));
        } catch (Exception e) {
            throw new IllegalArgumentException(propName, e);
        }
    }
}
