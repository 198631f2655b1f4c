/*
 * Registers the application with SSO for WebSSO login by building a service-provider configuration
 * and pushing it through an SpConfigUpdater. execute logs in with the PSC credentials and runs the
 * registration with the resulting token provider. The provider is disposed whether the
 * registration succeeds or fails.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.KeyStoreUtils;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.infrastructure.websso.SPConfigFactory;
import com.vmware.srm.client.infrastructure.websso.SpConfigUpdater;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSpRegistrationCommand implements Command<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSpRegistrationCommand.class);

    private final LsppService _ssoReg;
    private final KeyStoreUtils.CertPair _certPair;

    public CreateSpRegistrationCommand(LsppService ssoReg, KeyStoreUtils.CertPair certPair) {
        _ssoReg = ssoReg;
        _certPair = certPair;
    }

    @Override
    public Promise<Void> execute(RunContext rc) {
        // The logging and disposal handlers are attached to the inner promise, where the provider
        // is still in scope to be released.
        return Promises.from(() -> createProvider(rc.pscUsername, rc.pscPassword))
            .thenCompose(provider -> Promises.from(() -> createSpRegistration(provider, rc.appUrl))
            .onSuccess(unused -> {
                LOGGER.info("Created WebSSO registration");
                provider.dispose();
            })
            .onError(exc -> {
                LOGGER.warn("Failed to create WebSSO registration: ", exc);
                provider.dispose();
            }));
    }

    private RemoteTokenProvider createProvider(String user, String pass) {
        RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
        provider.login(user, pass);
        return provider;
    }

    /**
     * Returns null only to satisfy the Void result type; every outcome of interest is signalled by
     * an exception.
     */
    private Void createSpRegistration(TokenProvider tp, URI appUrl) throws URISyntaxException, GeneralSecurityException, IOException, ParserConfigurationException, TransformerException {
        SPConfigFactory spFactory = new SPConfigFactory();
        // The configuration combines the application URL, both halves of the certificate pair, and
        // login and logout paths that are relative to the application.
        SPConfiguration spConfig = spFactory.create(appUrl,
            _certPair.getFirst(), _certPair.getSecond(),
            "authentication/websso/webssologin",
            "authentication/websso/webssologout");
        SpConfigUpdater updater = new SpConfigUpdater(_ssoReg, tp);
        // The finally block releases the updater even when update throws, and the exception still
        // propagates to the caller.
        try {
            updater.update(spConfig);
        } finally {
            updater.dispose();
        }

        return null;
    }
}
