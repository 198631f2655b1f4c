/*
 * Stores lookup service connection entries (host, port, path, username, password) in the endpoint
 * configuration service and returns them as ConfigurationInfo objects built around an https URI.
 * Reads are cached in a shared future: the first caller of getConfigurationInfo runs
 * loadConfiguration, and concurrent callers wait on the same result. save and remove write through
 * to the store and then clear the cached future, so the next read reloads. A failed load also
 * clears the cache so that it can be retried.
 */
package com.vmware.srm.o11n.connection.impl;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.srm.o11n.connection.ILocalSitesConfiguration;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LocalSitesConfiguration implements ILocalSitesConfiguration {
    private static Logger _logger = LoggerFactory.getLogger(LocalSitesConfiguration.class);
    private static final String HOST_CFG_PARAM = "host";
    private static final String PASSWORD_CFG_PARAM = "password";
    private static final String USERNAME_CFG_PARAM = "username";
    private static final String PATH_CFG_PARAM = "path";
    private static final String PORT_CFG_PARAM = "port";

    @Autowired
    private IEndpointConfigurationService _endpointConfigurationService;
    /**
     * Cached load; null means the next getConfigurationInfo call must read the store again.
     */
    private final AtomicReference<Future<Collection<ConfigurationInfo>>> _getConfigurationInfoTask = new AtomicReference<>();

    @Override
    public Collection<ConfigurationInfo> getConfigurationInfo() throws IOException {
        Future<Collection<ConfigurationInfo>> current = null;
        Future<Collection<ConfigurationInfo>> ownGetConfigurationInfoTask = new FutureTask<>(this::loadConfiguration);
        // Loops because save, remove or a failed load may clear the cache between a lost
        // compareAndSet and the get, which would otherwise leave current null.
        while (current == null) {
            if (_getConfigurationInfoTask.compareAndSet(null, ownGetConfigurationInfoTask)) {
                current = ownGetConfigurationInfoTask;
                ((FutureTask<Collection<ConfigurationInfo>>) current).run();
            } else {
                current = _getConfigurationInfoTask.get();
            }
        }

        try {
            // Every caller gets the same collection until the cache is cleared; it is null when
            // the store returns no configurations.
            return current.get();
        } catch (ExecutionException e) {
            _getConfigurationInfoTask.compareAndSet(current, null);
            Throwable cause = e.getCause();
            // An IOException from the load is rethrown directly to match this method's signature;
            // other checked failures are wrapped.
            if (cause instanceof IOException) {
                throw (IOException)cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw ExceptionsDecorator.getRuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionsDecorator.getRuntimeException(e);
        }

    }

    @Override
    public void save(String host, int port, String path, String username, String password) throws IOException {
        // Only the string arguments are checked for null; port is passed straight into the URI.
        if (host == null || path == null  || username == null  || password == null) {
            throw ExceptionsDecorator.getRuntimeException("Invalid configuration provided");
        }

        ConfigurationInfo innerConfigurationInfo;
        try {
            // Building the URI checks the syntax of host and path before anything is written to
            // the store; the scheme is always https.
            innerConfigurationInfo = new ConfigurationInfo(new URI("https", null, host, port, path, null, null),
                                                           username,
                                                           password);
        } catch (URISyntaxException e) {
            throw ExceptionsDecorator.getRuntimeException("There is syntax error in SRM configuration for PSC: " + host, e);
        }

        saveConfiguration(innerConfigurationInfo);

        // The cache is cleared only after the write, so a later read includes the new entry.
        _getConfigurationInfoTask.set(null);
    }

    @Override
    public void remove(String host) throws IOException {
        // Entries are keyed by host, the same id that saveConfiguration creates them under.
        _endpointConfigurationService.deleteEndpointConfiguration(host);
        _getConfigurationInfoTask.set(null);
    }

    private Collection<ConfigurationInfo> loadConfiguration() throws IOException {
        // Reads every endpoint configuration, including the entry ConnectionConfiguration stores,
        // which lacks these fields and is skipped below.
        Collection<IEndpointConfiguration> localSitesCfg = _endpointConfigurationService.getEndpointConfigurations();
        if (localSitesCfg == null) {
            return null;
        }

        Collection<ConfigurationInfo> configurationInfos = new ArrayList<>();
        for (IEndpointConfiguration endpoint : localSitesCfg) {
            String host = endpoint.getString(HOST_CFG_PARAM);
            Integer port = endpoint.getAsInteger(PORT_CFG_PARAM);
            String path = endpoint.getString(PATH_CFG_PARAM);
            String username = endpoint.getString(USERNAME_CFG_PARAM);
            String password = endpoint.getPassword(PASSWORD_CFG_PARAM);

            // An entry missing any field is skipped rather than failing the whole load.
            if (host == null || port == null || path == null  || username == null  || password == null) {
                // The connection settings entry shares this store, so it is expected here and only
                // traced.
                if (ConnectionConfiguration.CONNECTION_CONFIG_NAME.equals(endpoint.getId())) {
                    _logger.trace("Skipping configuration {}. It contains information relevant to connection config.",
                            ConnectionConfiguration.CONNECTION_CONFIG_NAME);
                } else {
                    _logger.warn("There is error during loading local SRM configuration for PSC: {}. Proceed with next one.",
                            host);
                }
                continue;
            }

            // A syntax error in one entry is logged and skipped; the remaining entries are still
            // returned.
            try {
                ConfigurationInfo configurationInfo = new ConfigurationInfo(new URI("https", null, host, port,
                        path, null, null), username, password);
                configurationInfos.add(configurationInfo);
                _logger.trace("Adding configuration {}.", endpoint.getId());
            } catch (URISyntaxException e) {
                _logger.warn("There is syntax error during loading local SRM configuration for PSC: {}. Proceed with next one.",
                        host, e);
            }

        }
        return configurationInfos;
    }

    private void saveConfiguration(ConfigurationInfo configurationInfo) throws IOException {
        // The entry id is the host, which remove later uses to delete it.
        IEndpointConfiguration localSitesCfg = _endpointConfigurationService
                .newEndpointConfiguration(configurationInfo.getLookupServiceURI().getHost());

        localSitesCfg.setString(HOST_CFG_PARAM, configurationInfo.getLookupServiceURI().getHost());
        localSitesCfg.setInt(PORT_CFG_PARAM, configurationInfo.getLookupServiceURI().getPort());
        localSitesCfg.setString(PATH_CFG_PARAM, configurationInfo.getLookupServiceURI().getPath());
        localSitesCfg.setString(USERNAME_CFG_PARAM, configurationInfo.getUsername());
        // The password is written with setPassword rather than setString, matching the getPassword
        // call on load.
        localSitesCfg.setPassword(PASSWORD_CFG_PARAM, configurationInfo.getPassword());

        _endpointConfigurationService.saveEndpointConfiguration(localSitesCfg);
    }
}
