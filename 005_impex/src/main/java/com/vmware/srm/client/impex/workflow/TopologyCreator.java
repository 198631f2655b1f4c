/*
 * Builds and authenticates a TopologyImpl for the local SRM site, and provides shared login
 * helpers that subclasses use for the remote site. create asks for the LSPP host and port, then
 * probes LSPP for the SSO registration. If the certificate is untrusted, the user is asked to
 * accept the reported thumbprint and the probe is retried with it pinned. With the registration in
 * hand, the user chooses between a service account file, a keystore or typed credentials.
 * Credentials are checked against a token provider before the topology itself is initialised.
 * Invalid credentials restart the local flow, while other failures reject the result. Every prompt
 * goes through UserInteractor's input waiter, so one of its init methods must have been called
 * first.
 */
package com.vmware.srm.client.impex.workflow;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.impex.tool.io.KeyStoreManager;
import com.vmware.srm.client.impex.tool.io.SAFileReader;
import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.core.TopologyImpl;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.vmomi.client.exception.VlsiCertificateException;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class builds a topology (PR promise) that may be used to discover/read
 * server entities.</p>
 */
public abstract class TopologyCreator {

    /**
     * Used only by from(), to report promises whose errors are dropped.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TopologyCreator.class);

    /**
     * Initialize topology and authenticate with LSPP and STS instances on local SRM site.
     * <p>It will prompt for local and remote authentication through IO handler
     * provided to {@link UserInteractor#initFromFile(String)}, {@link UserInteractor#initFromStdIn()}
     * or {@link UserInteractor#initFromStdInUsingCmdArgs(Arguments)} methods. Could offer a use
     * of local solution user if there is an installed SRM Service Account tool accessible to the
     * current user.</p>
     *
     * @return topology promise.
     */
    public static Promise<TopologyImpl> create() {
        // The LSPP address is prompted first, and creation starts with no pinned thumbprint.
        return getLsppUrl().thenCompose(TopologyCreator::beginTopologyCreation);
    }

    /**
     * Returns pair setup selected by user based on the type of local topology.
     *
     * @param isImport true in case of import workflow scenario
     * @param topology a topology instance, as returned by a {@link TopologyCreator#create()} method execution.
     *
     * @return a pair setups promise.
     */
    public abstract Promise<SrmPairSetup> selectServerPair(boolean isImport, TopologyImpl topology);


    protected static Promise<URI> getLsppUrl() {
        return UserInteractor
            .getInputWaiter()
            .promptForLspp()
            .thenApply(lspp -> {
                try {
                    // A malformed host or port becomes an unchecked exception, so it rejects the
                    // returned promise.
                    return Config.createLsppUrl(lspp.getHost(), lspp.getPort());
                } catch (final URISyntaxException e) {
                    throw new RuntimeException("Could not construct LSPP URL.", e);
                }
            });
    }

    /**
     * Executes LSPP discovery and returns LSPP server registrations.
     */
    protected static Promise<Set<LsppService>> probeLspp(final URI lsppUrl, final String thumbprint) {
        // The thumbprint is null on the first attempt, and on retries it is the value the user
        // accepted.
        final LsppNegotiator negotiator = new LsppNegotiator(lsppUrl, thumbprint, null);

        // Because the query is materialized first, the close step runs once the query settles,
        // whatever its outcome.
        return negotiator
            .query(Types.LsppType.Sso.getVmodlType()).materialize()
            .onSuccess(unused -> negotiator.close())
            .thenCompose(result -> {
                if (result.isSuccessful()) {
                    return Promises.resolve(result.getResult());
                }
                // Certificate problems are recognised in two shapes: a
                // CertificateValidationException as the direct cause, or an SSLException wrapping
                // a VlsiCertificateException. Both become a ProbeException carrying the server's
                // thumbprint, which the caller offers to the user to trust.
                final Throwable cause = result.getError().getCause();
                if (cause instanceof CertificateValidationException) {
                    final CertificateValidationException cve = (CertificateValidationException) cause;
                    return Promises.reject(new ProbeException(lsppUrl, cve.getThumbprint()));
                }
                if (cause instanceof SSLException && cause.getCause() instanceof VlsiCertificateException) {
                    final VlsiCertificateException vce = (VlsiCertificateException) cause.getCause();
                    return Promises.reject(new ProbeException(lsppUrl, vce.getThumbprint()));
                }
                // Any other probe failure rejects with the original error.
                return Promises.reject(result.getError());
            });
    }

    protected static Promise<TopologyImpl> beginTopologyCreation(final URI lsppUrl) {
        // Used by create; it begins without a pinned thumbprint.
        return beginTopologyCreation(lsppUrl, null);
    }

    protected static Promise<TopologyImpl> beginTopologyCreation(final URI lsppUrl, final String lsppThumbprint) {
        return probeLspp(lsppUrl, lsppThumbprint).materialize().thenCompose(lsppServicesPr -> {
            if (lsppServicesPr.isSuccessful()) {
                // Only the first SSO registration is used. The STS endpoint host taken from it is
                // the name shown in the local login prompts.
                final LsppService ssoReg = lsppServicesPr.getResult().iterator().next();
                final String hostName = SsoUtils.getStsEndpoint(ssoReg).url.getHost();
                return UserInteractor.getInputWaiter()
                    .promptForUsingLocalServiceAccount(hostName)
                    .thenCompose(localUseSA -> getTopology(localUseSA, ssoReg, lsppUrl, lsppThumbprint, hostName))
                    .materialize().thenCompose(result -> {
                        if (result.isSuccessful()) {
                            return Promises.resolve(result.getResult());
                        }
                        // Invalid credentials restart from the LSPP probe with the same
                        // thumbprint, so the user chooses the login method again; any other error
                        // ends creation.
                        if (result.getError() instanceof TokenProvider.InvalidCredentialsException) {
                            UserInteractor.getIoHelper().writeln("Invalid credentials.");
                            return beginTopologyCreation(lsppUrl, lsppThumbprint);
                        }
                        return Promises.reject(result.getError());
                    });
            } // lsppServicesPr.isSuccessful()

            final Exception cause = lsppServicesPr.getError();
            // A ProbeException means the certificate was not trusted. Accepting its thumbprint
            // retries with it pinned, and declining rejects with the ProbeException itself.
            if (cause instanceof ProbeException) {
                final ProbeException pe = (ProbeException) cause;
                return promptForThumbprint(lsppUrl, pe.thumbprint).thenCompose(answer -> {
                    if (answer) {
                        return beginTopologyCreation(lsppUrl, pe.thumbprint);
                    }
                    return Promises.reject(pe);
                });
            }
            return Promises.reject(cause);
        });
    }

    /**
     * Signals an untrusted LSPP certificate, keeping the URL and the thumbprint the server
     * reported for the trust prompt.
     */
    static class ProbeException extends RuntimeException {
        final URI url;
        final String thumbprint;
        ProbeException(final URI url, final String thumbprint) {
            super("Cannot connect to " + url.getHost() + " over SSL. Thumbprint : " + thumbprint);
            this.url = url;
            this.thumbprint = thumbprint;
        }
    }

    protected static Promise<TopologyImpl> getTopology(final Boolean localUseSA, final LsppService ssoReg,
                final URI lsppUrl, final String thumbprint, final String hostName) {
        // The service account path wins if chosen. Otherwise the keystore question follows, and a
        // no falls back to typed credentials.
        if (localUseSA) {
            return authenticateAndGetTopologySA(ssoReg, lsppUrl, thumbprint);
        }
        return UserInteractor.getInputWaiter().promptForUsingLocalKeyStore(hostName)
            .thenCompose(localUseKeystore -> localUseKeystore
                ? authenticateAndGetTopologyKs(lsppUrl, thumbprint)
                : authenticateAndGetTopologyCreds(ssoReg, lsppUrl, thumbprint, hostName)
            );
    }

    protected static Promise<TopologyImpl> authenticateAndGetTopologyCreds(final LsppService ssoReg,
                final URI lsppUrl, final String thumbprint, final String hostName) {
        // The typed credentials are verified by a token provider login before any topology is
        // built. The progress message appears once the credentials have been entered.
        final Promise<Credentials> credentialsPromise = UserInteractor.getInputWaiter()
            .promptForLocalCredentials(hostName)
            .onSuccess(unused -> UserInteractor.getIoHelper().writeln("Establishing connection..."))
            .thenCompose(creds -> loginToTokenProvider(creds, ssoReg));

        // Materializing lets initTopologyWithCreds decide how a failed verification is reported.
        return credentialsPromise.materialize()
            .thenCompose(credsResult -> initTopologyWithCreds(lsppUrl, thumbprint, credsResult));
    }

    protected static Promise<TopologyImpl> authenticateAndGetTopologySA(final LsppService ssoReg,
                final URI lsppUrl, final String thumbprint) {
        // Same flow as the typed-credentials path, except that the user name and password are read
        // from a service account file whose path is prompted.
        final Promise<Credentials> credentialsPromise = UserInteractor.getInputWaiter().promptForLocalSAPath()
            .onSuccess(unused -> UserInteractor.getIoHelper().writeln("Establishing connection..."))
            .thenCompose(TopologyCreator::getCredsFromSAFile)
            .thenCompose(creds -> loginToTokenProvider(creds, ssoReg));

        return credentialsPromise.materialize()
            .thenCompose(credsResult -> initTopologyWithCreds(lsppUrl, thumbprint, credsResult));
    }

    protected static Promise<TopologyImpl> authenticateAndGetTopologyKs(final URI lsppUrl, final String thumbprint) {
        final Promise<KeyStoreManager> keystorePromise = UserInteractor.getInputWaiter().promptForLocalKeyStoreData()
            .thenApply(KeyStoreManager::build)
            .onSuccess(unused -> UserInteractor.getIoHelper().writeln("Establishing connection..."));

        return keystorePromise.thenCompose(ksManager -> {
            // Keystore logins skip the token provider check; the certificate and key go straight
            // into the topology.
            final TopologyImpl topology =
                new TopologyImpl(lsppUrl, thumbprint, ksManager.getCertificate(), ksManager.getKey());
            return topology.initWithSolutionUser().materialize().thenCompose(result -> {
                if (result.isSuccessful()) {
                    return Promises.resolve(topology);
                }
                // The topology that failed to initialise is destroyed before the failure is
                // reported.
                topology.destroy();
                UserInteractor.getIoHelper().writeln("Invalid certificate or key.");
                return Promises.reject(new RuntimeException(
                    "Unable to authenticate using keystore. Reason: " + result.getError().getMessage(),
                    result.getError()));
            });
        });
    }

    protected static Promise<Credentials> getCredsFromSAFile(final String saPath) {
        final SAFileReader saFileReader = new SAFileReader(Path.of(saPath));
        // Only the user and pass fields read from the file are copied into a new Credentials.
        return saFileReader.read().thenApply(creds ->
            new Credentials(creds.user, creds.pass)
        );
    }

    protected static Promise<Credentials> loginToTokenProvider(final Credentials creds, final LsppService ssoReg) {
        // The token provider only verifies the credentials. It is disposed before the result is
        // forwarded, whether the login succeeded or not.
        final RemoteTokenProvider tokenProvider = new RemoteTokenProvider(ssoReg);
        return tokenProvider.loginWith(creds.getUsername(), creds.getPassword())
            .materialize().thenCompose(result -> {
                tokenProvider.dispose();
                if (result.isSuccessful()) {
                    return Promises.resolve(creds);
                }
                return Promises.reject(result.getError());
            });
    }

    protected static Promise<TopologyImpl> initTopologyWithCreds(final URI lsppUrl,
            final String thumbprint, final PromiseResult<Credentials> credsResult) {
        if (credsResult.isSuccessful()) {
            final TopologyImpl result = new TopologyImpl(lsppUrl, thumbprint);
            final Credentials creds = credsResult.getResult();
            // On success the topology itself replaces init's value; on failure the topology is
            // destroyed before the rejection propagates.
            return result.init(creds.getUsername(), creds.getPassword())
                .thenApply(ignored -> result)
                .onError(ignored -> result.destroy());
            }

        final Exception cause = credsResult.getError();
        // InvalidCredentialsException is passed through unwrapped so that beginTopologyCreation
        // can recognise it and prompt again; other errors get a local-login message.
        if (cause instanceof TokenProvider.InvalidCredentialsException) {
            return Promises.reject(cause);
        }
        return Promises.reject(new RuntimeException(
                    "Unable to complete local login. Reason: " + cause.getMessage(),
                    cause));
    }

    protected static Promise<Boolean> promptForThumbprint(final URI lsppUrl, final String thumbprint) {
        return UserInteractor
            .getInputWaiter()
            .promptForThumbprint(lsppUrl.getHost(), thumbprint);
    }

    protected static Promise<ServersView> loginRemoteWithSA(final TopologyImpl topology, final SrmPairSetup pairSetup) {
        // Remote service account login: the credentials read from the remote file go directly to
        // loginPair, with no separate token check.
        return UserInteractor.getInputWaiter().promptForRemoteSAPath(pairSetup.pairServerName())
            .thenCompose(TopologyCreator::getCredsFromSAFile)
            .thenCompose(creds -> topology.loginPair(pairSetup, creds.getUsername(), creds.getPassword()));
    }

    protected static Promise<ServersView> loginRemoteWithCreds(final TopologyImpl topology,
                final SrmPairSetup pairSetup) {
        return UserInteractor.getInputWaiter().promptForRemoteCredentials(pairSetup.pairServerName())
            .thenCompose(creds -> topology.loginPair(pairSetup, creds.getUsername(), creds.getPassword()));
    }

    protected static Promise<ServersView> loginRemoteWithKeyStore(final TopologyImpl topology,
            final SrmPairSetup pairSetup) {
        // The remote keystore's certificate and key are passed to loginPair instead of a user name
        // and password.
        return UserInteractor.getInputWaiter().promptForRemoteKeyStoreData()
            .thenApply(KeyStoreManager::build)
            .thenCompose(manager -> topology.loginPair(pairSetup, manager.getCertificate(), manager.getKey()));
    }

    /**
     * Fetch remote server instance and trigger pair remote site session for server
     * with specified guid.
     *
     * @param topology a topology instance, as returned by a {@link TopologyCreator#create()} method execution.
     * @param guid server instance guid.
     *
     * @return a promise of login execution.
     */
    protected static Promise<Void> doRemoteSiteLogin(final Topology topology, final String guid) {
        // The view is cast to SrmServersView, so the topology must expose SRM servers; the guid's
        // pair setup then opens its remote session.
        return ((SrmServersView)topology.getView())
            .getSrmBy(guid)
            .thenCompose(SrmServer::getPair)
            .thenCompose(PairSetup::remoteLogin);
    }

    protected static <T> Stream<T> from(final Promise<T> thePromise) {
        // Turns a promise into a stream of zero or one items. A result becomes a single element,
        // while a failure is logged as a warning and yields an empty stream, so one failing
        // promise does not end a flatMap over many.
        return thePromise
            .materialize()
            .toStream()
            .flatMap(pr -> {
                if (pr.isSuccessful()) {
                    return Streams.just(pr.getResult());
                } else {
                    LOGGER.warn("Unable to build stream, promise ended with error.", pr.getError());
                    return Streams.empty();
                }
            });
    }
}
