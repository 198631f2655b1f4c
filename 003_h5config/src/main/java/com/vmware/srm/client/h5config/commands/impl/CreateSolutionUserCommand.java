/*
 * Creates an SSO solution user for the application, grants it the WS-Trust ActAsUser role and
 * resolves to the new principal's id. execute starts two separate promises: one logs in to SSO
 * with the PSC credentials, the other builds a trust store from the certificates of the SSO admin
 * endpoint. Both are then used to open an SSO admin service. The created user's id feeds the role
 * grant, and the service and token provider are disposed on success and on failure.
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
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.SolutionDetails;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSolutionUserCommand implements Command<PrincipalId> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSolutionUserCommand.class);

    /**
     * SSO registration that supplies the admin endpoint's URL and certificates, and is also handed
     * to the token provider.
     */
    private final LsppService _ssoReg;
    private X509Certificate _suCert;

    /**
     * Base64 text of the certificate's DER encoding, which is the form placed in the solution
     * details.
     */
    private static String encode(X509Certificate cert) throws CertificateEncodingException {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    public CreateSolutionUserCommand(LsppService ssoReg, X509Certificate suCert) {
        _ssoReg = ssoReg;
        _suCert = suCert;
    }

    @Override
    public Promise<PrincipalId> execute(RunContext rc) {
        Promise<RemoteTokenProvider> tokenProvider = Promises.from(() -> createProvider(rc.pscUsername, rc.pscPassword));
        Promise<KeyStore> trustStore = Promises.from(this::getTrustStore);
        // If the trust store cannot be built, the combined step below never gets a store. The
        // provider is then disposed here once its login has finished, so it does not leak.
        trustStore.onError(exc -> tokenProvider.onSuccess(RemoteTokenProvider::dispose));

        return tokenProvider.thenCombineCompose(trustStore, (provider, store) -> {
            LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
            SsoServiceImpl service = new SsoServiceImpl(adminEp.url, null, store, provider);

            return service.getContent().thenCompose(content -> {
                PrincipalManagementService pms = (PrincipalManagementService) service
                    .createStub(content.getPrincipalManagementService());
                SolutionDetails spec;
                try {
                    // A certificate that fails to encode becomes a rejected promise. That
                    // rejection still reaches the onError handler below, which releases the
                    // service and the provider.
                    spec = new SolutionDetails("Site Recovery UI", encode(_suCert));
                } catch (CertificateEncodingException e) {
                    return Promises.reject(e);
                }
                FuturePromise<PrincipalId> create = new FuturePromise<>();
                // The new user's PrincipalId completes this promise, and the role grant starts
                // only after it succeeds.
                pms.createLocalSolutionUser(rc.appSolutionUser, spec, create);
                return create.thenCompose(pid -> {
                    RoleManagementService rms = (RoleManagementService) service
                        .createStub(content.getRoleManagementService());
                    FuturePromise<Boolean> setActAs = new FuturePromise<>();
                    rms.grantWSTrustRole(pid, RoleManagementService.WSTrustRole.ActAsUser.name(), setActAs);
                    // The grant's Boolean result is dropped, so the command resolves to the
                    // principal id from the create call.
                    return setActAs.thenApply(unused -> pid);
                });
            })
            .onSuccess(unused -> {
                LOGGER.info("Created solution user");
                service.dispose();
                provider.dispose();
            })
            .onError(exc -> {
                LOGGER.warn("Failed to create solution user: ", exc);
                service.dispose();
                provider.dispose();
            });
        });
    }

    /**
     * Logs in against the SSO registration with the given name and password. Callers must dispose
     * the returned provider.
     */
    private RemoteTokenProvider createProvider(String user, String pass) {
        RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
        provider.login(user, pass);
        return provider;
    }

    private KeyStore getTrustStore() throws GeneralSecurityException, IOException {
        LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
        return CertificateUtils.createTrustStore(adminEp.getCertificates());
    }
}
