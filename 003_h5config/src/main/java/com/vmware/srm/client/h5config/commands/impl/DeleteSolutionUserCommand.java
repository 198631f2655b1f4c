/*
 * Deletes the application's local solution user, named by rc.appSolutionUser, from SSO. execute
 * first builds a trust store from the SSO admin endpoint's certificates and only then logs in with
 * the PSC credentials, so a failed trust store leaves no provider to clean up.
 * deleteSolutionUserWithCredentials opens the SSO admin service with that store and provider and
 * calls deleteLocalPrincipal. It disposes both the service and the provider on success or failure.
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
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSolutionUserCommand implements Command<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteSolutionUserCommand.class);

    private final LsppService _ssoReg;

    public DeleteSolutionUserCommand(LsppService ssoReg) {
        _ssoReg = ssoReg;
    }

    @Override
    public Promise<Void> execute(RunContext rc) {
        Promise<KeyStore> trustStore = Promises.from(this::getTrustStore);
        // The admin endpoint is looked up again here for its URL; getTrustStore has already read
        // it for the certificates.
        return trustStore.thenCompose(ssoKeyStore -> deleteSolutionUserWithCredentials(rc.appSolutionUser, rc.pscUsername, rc.pscPassword, SsoUtils.getAdminEndpoint(_ssoReg).url, ssoKeyStore));
    }

    private Promise<Void> deleteSolutionUserWithCredentials(String suName, String user, String pass, URI ssoUrl, KeyStore ssoKeyStore) {
        Promise<RemoteTokenProvider> tokenProvider = Promises.from(() -> createCredentialsProvider(user, pass));
        // The service is created inside this step because it needs the logged-in provider.
        return tokenProvider.thenCompose(tp -> {
            SsoServiceImpl service = new SsoServiceImpl(ssoUrl, null, ssoKeyStore, tp);
            return service.getContent().thenCompose(content -> {
                PrincipalManagementService pms = (PrincipalManagementService) service.createStub(content.getPrincipalManagementService());
                FuturePromise<Void> result = new FuturePromise<>();
                // The result promise completes when the delete call reports back, and the disposal
                // handlers below are attached to it.
                pms.deleteLocalPrincipal(suName, result);
                return result;
            })
            .onSuccess(unused -> {
                LOGGER.info("Deleted solution user with credentials");
                service.dispose();
                tp.dispose();
            })
            .onError(exc -> {
                LOGGER.warn("Failed to delete solution user with credentials: ", exc);
                service.dispose();
                tp.dispose();
            });
        });
    }

    /**
     * Logs in with the given name and password against the SSO registration. The chain in
     * deleteSolutionUserWithCredentials disposes the returned provider.
     */
    private RemoteTokenProvider createCredentialsProvider(String user, String pass) {
        RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
        provider.login(user, pass);
        return provider;
    }

    /**
     * Trust store holding the admin endpoint's certificates, which is passed to the SSO service.
     */
    private KeyStore getTrustStore() throws GeneralSecurityException, IOException {
        LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
        return CertificateUtils.createTrustStore(adminEp.getCertificates());
    }
}
