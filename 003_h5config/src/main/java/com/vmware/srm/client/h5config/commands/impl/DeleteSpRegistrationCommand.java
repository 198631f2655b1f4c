/*
 * Removes the application's WebSSO relying-party registration from SSO. execute starts the PSC
 * login and the trust-store build side by side and opens the SSO admin service once both are
 * ready. It then gets the configuration management service from the service content and deletes
 * the relying party named after the application URL. The service and provider are released on
 * either outcome.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoServiceImpl;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSpRegistrationCommand implements Command<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteSpRegistrationCommand.class);

    private final LsppService _ssoReg;

    public DeleteSpRegistrationCommand(LsppService ssoReg) {
        _ssoReg = ssoReg;
    }

    @Override
    public Promise<Void> execute(RunContext rc) {
        Promise<RemoteTokenProvider> tokenProvider = Promises.from(() -> createProvider(rc.pscUsername, rc.pscPassword));
        Promise<KeyStore> trustStore = Promises.from(this::getTrustStore);
        // When the trust store fails, the combined step below never runs. A provider that did log
        // in is therefore disposed here instead of being leaked.
        trustStore.onError(exc -> tokenProvider.onSuccess(RemoteTokenProvider::dispose));

        return tokenProvider.thenCombineCompose(trustStore, (provider, store) -> {
            LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
            SsoServiceImpl service = new SsoServiceImpl(adminEp.url, null, store, provider);

            // Each step feeds the next: first the content, then the configuration management
            // reference, then a typed stub for that reference.
            return service.getContent()
                .thenApply(ServiceContent::getConfigurationManagementService)
                .thenApply(cmsRef -> (ConfigurationManagementService) service.createStub(cmsRef))
                .thenCompose(cms -> {
                    FuturePromise<Void> result = new FuturePromise<>();
                    // The relying party is identified by the exact string form of rc.appUrl,
                    // including any port or path the URL carries.
                    cms.deleteRelyingParty(rc.appUrl.toString(), result);
                    return result;
                })
                .onSuccess(unused -> {
                    LOGGER.info("Deleted WebSSO registration.");
                    service.dispose();
                    provider.dispose();
                })
                .onError(exc -> {
                    LOGGER.warn("Failed to delete WebSSO registration: ", exc);
                    service.dispose();
                    provider.dispose();
                });
        });
    }

    /**
     * Logs in with the PSC credentials; the handlers in execute dispose the returned provider.
     */
    private RemoteTokenProvider createProvider(String user, String pass) {
        RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
        provider.login(user, pass);
        return provider;
    }

    /**
     * Builds the trust store from the certificates listed on the registration's SSO admin
     * endpoint.
     */
    private KeyStore getTrustStore() throws GeneralSecurityException, IOException {
        LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
        return CertificateUtils.createTrustStore(adminEp.getCertificates());
    }
}
