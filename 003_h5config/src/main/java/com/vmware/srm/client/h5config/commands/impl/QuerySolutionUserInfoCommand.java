/*
 * Looks up the SSO solution user whose certificate subject DN matches the given certificate.
 * `execute` starts two promises: a token provider logged in with the run context's PSC
 * credentials, and a trust store built from the admin endpoint's certificates. Once both succeed,
 * it creates an SSO service for the admin endpoint URL, fetches the service content, builds a
 * principal discovery stub and queries it by DN. A missing user becomes a rejected promise. After
 * the query chain succeeds or fails, the service and the token provider are disposed.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.KeyStoreUtils;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoServiceImpl;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.SolutionUser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuerySolutionUserInfoCommand implements Command<SolutionUser> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(QuerySolutionUserInfoCommand.class);

    /**
     * Lookup service registration, used both to log the token provider in and to find the SSO
     * admin endpoint.
     */
    private final LsppService _ssoReg;
    /**
     * Only the certificate half is read here; its subject DN is the lookup key.
     */
    private final KeyStoreUtils.CertPair _certPair;

    public QuerySolutionUserInfoCommand(LsppService ssoReg, KeyStoreUtils.CertPair certPair) {
        _ssoReg = ssoReg;
        _certPair = certPair;
    }

    @Override
    public Promise<SolutionUser> execute(RunContext rc) {
        Promise<RemoteTokenProvider> tokenProvider = Promises.from(
                () -> createCredentialsProvider(rc.pscUsername, rc.pscPassword));
        Promise<KeyStore> trustStore = Promises.from(this::getTrustStore);
        // The disposal handlers below belong to the combined step, so when building the trust
        // store fails, this handler disposes the token provider once its login has succeeded.
        trustStore.onError(exc -> tokenProvider.onSuccess(RemoteTokenProvider::dispose));

        return tokenProvider.thenCombineCompose(trustStore, (tp, store) -> {
            LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
            SsoServiceImpl service = new SsoServiceImpl(adminEp.url, null, store, tp);

            return service.getContent().thenCompose(
                    content -> {
                        PrincipalDiscoveryService pds =
                                (PrincipalDiscoveryService)
                                        service.createStub(
                                                content.getPrincipalDiscoveryService());

                        // `X500Principal.getName()` returns the DN in RFC 2253 form, and that
                        // string is passed unchanged to the lookup.
                        String certDn =
                                _certPair.getFirst()
                                        .getSubjectX500Principal()
                                        .getName();
                        // The promise is handed to the stub as the callback of the remote call and
                        // completes when that call returns.
                        FuturePromise<SolutionUser> result = new FuturePromise<>();
                        pds.findSolutionUserByCertDN(certDn, result);
                        return result.thenCompose(su -> {
                            // A null result means no user has this DN; turning it into a rejection
                            // sends the chain to the error handler, which logs and disposes.
                            if (su == null) {
                                String msg =
                                        String.format(
                                                "Solution user for DN '%s' not found.",
                                                certDn);
                                LOGGER.warn(msg);
                                return Promises.reject(new RuntimeException(msg));
                            }
                            return Promises.resolve(su);
                        });
                    }
            ).onSuccess(
                    unused -> {
                        LOGGER.info("Query solution user info completed.");
                        service.dispose();
                        tp.dispose();
                    }
            ).onError(
                    exc -> {
                        LOGGER.warn("Failed to query solution user info: ", exc);
                        service.dispose();
                        tp.dispose();
                    }
            );
        });
    }

    /**
     * The login happens before the provider is returned, so the combined step receives a provider
     * that has already authenticated.
     */
    private RemoteTokenProvider createCredentialsProvider(String user, String pass) {
        RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
        provider.login(user, pass);
        return provider;
    }

    /**
     * The SSO service built in `execute` trusts exactly the certificates published for the admin
     * endpoint.
     */
    private KeyStore getTrustStore() throws GeneralSecurityException, IOException {
        LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
        return CertificateUtils.createTrustStore(adminEp.getCertificates());
    }
}
