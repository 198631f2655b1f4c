/*
 * Builds the configuration properties from a file, the run context and built-in defaults. The file
 * at rc.configFile is read first, context values replace file entries with the same key, and
 * Config.mergeWithDefaults fills in the rest. If reading fails, the file is skipped and only
 * context values and defaults are used.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadPropertiesCommand implements Command<Properties> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadPropertiesCommand.class);

    @Override
    public Promise<Properties> execute(RunContext rc) {
        // materialize turns both outcomes into a value, so a missing or unreadable file falls
        // through to the else branch instead of failing the command.
        return Promises.from(() -> load(rc.configFile, createFromContext(rc))).materialize().thenApply(pr -> {
            if (pr.isSuccessful()) {
                LOGGER.info("Loaded properties from '{}'", rc.configFile);
                return pr.getResult();
            } else {
                LOGGER.info("Failed to load properties from '{}'", rc.configFile, pr.getError());

                Properties props = createFromContext(rc);
                return Config.mergeWithDefaults(props);
            }
        });
    }

    private Properties load(String path, Properties fromContext) throws IOException {
        Properties props = new Properties();
        try (InputStream io = new FileInputStream(path)) {
            props.load(io);
        }

        // Adding context values after the file load makes them win, for example a file lsppPort of
        // 7444 is replaced by 443 from the context.
        props.putAll(fromContext);
        return Config.mergeWithDefaults(props);
    }

    private Properties createFromContext(RunContext rc) {
        Properties result = new Properties();
        // Each property is set only when its source is non-null, because Properties.setProperty
        // rejects null values. A key left out lets the file or the defaults decide its value.
        if (rc.pscUrl != null) {
            result.setProperty("lsppHost", rc.pscUrl.getHost());
            result.setProperty("lsppPort", Integer.toString(getPort(rc.pscUrl)));
        }
        if (rc.pscThumbprint != null) {
            result.setProperty("lsppThumbprint", rc.pscThumbprint);
        }
        if (rc.ksPath != null) {
            // Only the file name is stored, so a ksPath of /opt/app/keys/ui.jks gives a
            // keyStoreName of ui.jks.
            result.setProperty("keyStoreName", (new File(rc.ksPath)).getName());
        }
        if (rc.ksPassword != null) {
            result.setProperty("keyStorePass", rc.ksPassword);
        }
        if (rc.certAlias != null) {
            result.setProperty("certAlias", rc.certAlias);
        }
        if (rc.appUrl != null) {
            result.setProperty("appHost", rc.appUrl.getHost());
            result.setProperty("appPort", Integer.toString(getPort(rc.appUrl)));
        }
        if (rc.serverGuid != null) {
            result.setProperty("serverGuid", rc.serverGuid);
        }
        // When the logger manager is disabled neither key is written, so the file or the defaults
        // decide its settings.
        if (rc.loggerManagerEnabled) {
            result.setProperty("loggerManagerEnabled", Boolean.toString(true));
            result.setProperty("loggerManagerPort", Integer.toString(rc.loggerManagerPort));
        }

        return result;
    }

    // Falls back to the default HTTPS port when the URI has none
    private int getPort(URI url) {
        int port = url.getPort();
        return (port == -1) ? 443 : port;
    }

}
