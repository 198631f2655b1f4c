/*
 * Models a remote LSPP sign-on node whose single token provider switches between two kinds of
 * delegate. The internal kind logs in through a federation security token service bound to this
 * node. The external kind gets tokens from the shared external token manager. The aggregate
 * provider keeps at most one delegate; a login installs one only if none is set, and a failure or
 * logged-out result disposes and clears it so a later login can start again. The VcNodes built for
 * each site share this provider, and disposing the node disposes it.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.FederationStsProxy;
import com.vmware.srm.client.topology.impl.sso.LsppRotationManagerProvider;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.sso.TokenManager;
import com.vmware.srm.client.topology.impl.sso.external.ExternalTokenClient;
import com.vmware.srm.client.topology.impl.sso.external.ExternalTokenData;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VlsiClientUtils;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

// Refers to an LSPP SSO outside the current scope.
public class RemoteLsppNode extends BaseLsppNode implements LsppRotationManagerProvider {

    /**
     * Serves tokens for one client; every method goes through the shared external token manager,
     * keyed by _client.
     */
    private class ExternalIDPProviderImpl implements TokenProvider, Disposable {
        
        private final ExternalTokenClient _client;

        private ExternalIDPProviderImpl(ExternalTokenClient client) {
            this._client = client;
        }

        @Override
        public Promise<Boolean> isLoggedIn() {
            return SsoFacade.getExternalTokenManager().isLoggedIn(_client);
        }

        @Override
        public Promise<SamlToken> getToken() {
            return SsoFacade.getExternalTokenManager().getToken(_client).thenApply(token -> {
                // A missing token becomes an AuthenticationTokenNotAvailable failure that names
                // the remote PSC admin URL.
                if (token == null) {
                    throw new AuthenticationTokenNotAvailable(getRemotePscUrl());
                }
                return token;
            });
        }

        @Override
        public Promise<SamlToken> acquireBearerToken() {
            // The external token doubles as the bearer token.
            return getToken();
        }

        @Override
        public <T extends ManagedObject> Promise<T> createLoginStub(T stub) {
            return getToken().thenApply(token -> {
                // The stub gets the SAML token as its authentication data and is passed back once
                // the token is ready.
                VlsiClientUtils.setAuthenticationData((Stub) stub, token, null);
                return stub;
            });
        }

        @Override
        public Promise<ExecutionContext.SecurityContext> createSecurityContext() {
            return getToken().thenApply(token -> SecurityContextFactory.createSamlSecurityContext(token, null));
        }

        @Override
        public void dispose() {
            // Releases this client's token in the manager; the aggregate provider calls this when
            // it drops the delegate.
            SsoFacade.getExternalTokenManager().releaseToken(_client);
        }

        @Override
        public Promise<SamlToken> loginWith(SamlToken bearerToken, RefreshData refreshData) {
            // Packs the bearer token with the expiry time and refresh token from refreshData for
            // the manager.
            ExternalTokenData tmToken = new ExternalTokenData(
                bearerToken, 
                refreshData.getGetExpiresAt(), 
                refreshData.getRefreshToken());
            return SsoFacade.getExternalTokenManager().acquireToken(_client, tmToken);
        }
    }

    /**
     * Inherits token handling from TokenProviderImpl and starts with a federation STS proxy bound
     * to this node.
     */
    private class InternalIDPProviderImpl extends TokenProviderImpl {
        InternalIDPProviderImpl() {
            super.setSts(FederationStsProxy.create(RemoteLsppNode.this));
        }

        @Override
        public Promise<SamlToken> loginWith(X509Certificate cert, PrivateKey key) {
            // A certificate login needs an STS built from the same certificate and key, so that
            // STS is swapped in before the inherited login runs.
            DrSecurityTokenService federationSts = FederationStsProxy.create(RemoteLsppNode.this, cert, key);
            super.setSts(federationSts);
            return super.loginWith(cert, key);
        }
    }

    /**
     * Fronts whichever delegate is current. The login calls choose the delegate type, every other
     * call uses the one already set, and dispose is final.
     */
    private class AggregateTokenProvider implements TokenProvider, Disposable {

        private final AtomicBoolean _disposed = new AtomicBoolean(false);
        /**
         * Null means not logged in. The value is set by setProviderAndInvoke and cleared by
         * cleanUpProvider or dispose.
         */
        private final AtomicReference<TokenProvider> _delegateProviderRef = new AtomicReference<>(null);

        @Override
        public Promise<Boolean> isLoggedIn() {
            if (_disposed.get()) {
                return Promises.reject(new IllegalStateException("disposed"));
            }
            TokenProvider m = _delegateProviderRef.get();
            if (m == null) {
                return Promises.resolve(false);
            }
            // A delegate that reports logged out, or that fails, is dropped, so the next
            // isLoggedIn returns false and a new login can install a provider.
            return wrap(m::isLoggedIn).onSuccess(isLoggedIn -> {
                if (!isLoggedIn) {
                   cleanUpProvider(m);
                }
            }).onError(t -> {
                cleanUpProvider(m);
            });
        }

        @Override
        public Promise<SamlToken> getToken() {
            return invokeProvider(m -> {
                return m.getToken();
            });
        }

        @Override
        public Promise<SamlToken> loginWith(final SamlToken suToken, final SamlToken actAsToken) {
            // SAML, username and certificate logins all use a fresh internal provider; a second
            // login while a delegate is set is rejected.
            return setProviderAndInvoke(new InternalIDPProviderImpl(), m -> {
                return m.loginWith(suToken, actAsToken);
            });
        }

        @Override
        public Promise<SamlToken> loginWith(final String username, final String password) {
            return setProviderAndInvoke(new InternalIDPProviderImpl(), m -> {
                return m.loginWith(username, password);
            });
        };

        @Override
        public Promise<SamlToken> loginWith(final X509Certificate certificate, final PrivateKey privateKey) {
            return setProviderAndInvoke(new InternalIDPProviderImpl(), m -> m.loginWith(certificate, privateKey));
        };

        @Override
        public Promise<SamlToken> acquireDelegatedToken(String serviceGuid) {
            if (_disposed.get()) {
                return Promises.reject(new IllegalStateException("disposed"));
            }
            TokenProvider m = _delegateProviderRef.get();
            if (m == null) {
                return Promises.reject(
                    new AuthenticationTokenNotAvailable(
                        getRemotePscUrl()));
            }
            // Fetches the delegate's token first, so a failure there drops the delegate. A failure
            // of acquireDelegatedToken itself leaves the delegate in place, because the error
            // handler is attached before thenCompose.
            return wrap(m::getToken).onError(t -> {
                cleanUpProvider(m);
            }).thenCompose(token -> m.acquireDelegatedToken(serviceGuid));
        };

        @Override
        public Promise<SamlToken> acquireBearerToken() {
            if (_disposed.get()) {
                return Promises.reject(new IllegalStateException("disposed"));
            }
            TokenProvider m = _delegateProviderRef.get();
            if (m == null) {
                return Promises.reject(
                    new AuthenticationTokenNotAvailable(
                        getRemotePscUrl()));
            }
            return wrap(m::acquireBearerToken).onError(t -> {
                cleanUpProvider(m);
            });
        };

        @Override
        public Promise<SamlToken> loginWith(SamlToken bearerToken, RefreshData refreshData) {
            // The external client turns a token string into a SamlToken through this node's
            // execute call.
            Function<String, Promise<SamlToken>> tokenCreator = tokenAsString -> {
                return execute(ssoReg -> SsoUtils.createSamlToken(tokenAsString, ssoReg));
            };
            ExternalTokenClient client = new ExternalTokenClient(
                refreshData.getUrl(), 
                refreshData.getVerifier(), 
                refreshData.getTrustStore(), 
                tokenCreator);
            // A login with refresh data installs an external provider built from the URL, verifier
            // and trust store in refreshData.
            return setProviderAndInvoke(new ExternalIDPProviderImpl(client), m -> {
                return m.loginWith(bearerToken, refreshData);
            });
        }

        @Override
        public <T extends ManagedObject> Promise<T> createLoginStub(T stub) {
            // A null stub is rejected up front, without touching the delegate.
            if (stub == null) {
                return Promises.reject(new IllegalArgumentException("stub"));
            }
            return invokeProvider(m -> m.createLoginStub(stub));
        }

        @Override
        public Promise<ExecutionContext.SecurityContext> createSecurityContext() {
            return invokeProvider(TokenProvider::createSecurityContext);
        }

        @Override
        public void dispose() {
            // getAndSet makes dispose run only once; after it, calls to the other methods are
            // rejected as disposed.
            if (_disposed.getAndSet(true)) {
                return;
            }
            // The delegate is detached before it is disposed, so the slot never holds a disposed
            // provider.
            TokenProvider prov = _delegateProviderRef.getAndSet(null);
            if (prov instanceof Disposable) {
                ((Disposable) prov).dispose();
            }
        }

        /**
         * The compare-and-set lets only one login install a delegate. Example: two logins at once
         * both pass the first check, one wins the swap from null, and the other is rejected with
         * TokenRequestExists. The second disposed check catches a dispose that ran between the
         * first check and the swap, which would otherwise leave the new delegate installed.
         */
        private <T> Promise<T> setProviderAndInvoke(TokenProvider newProvider, Function<TokenProvider, Promise<T>> providerFunc) {
            if (_disposed.get()) {
                return Promises.reject(new IllegalStateException("disposed"));
            }
            if (!_delegateProviderRef.compareAndSet(null, newProvider)) {
                return Promises.reject(new TokenManager.TokenRequestExists());
            }
            if (_disposed.get()) {
                cleanUpProvider(newProvider);
                return Promises.reject(new IllegalStateException("disposed"));
            }
            // Any failure of the first call disposes the new delegate and frees the slot for
            // another login.
            return wrap(() -> providerFunc.apply(newProvider)).onError(t -> {
                cleanUpProvider(newProvider);
            });
        }

        private <T> Promise<T> invokeProvider(Function<TokenProvider, Promise<T>> providerFunc) {
            if (_disposed.get()) {
                return Promises.reject(new IllegalStateException("disposed"));
            }
            // The delegate is read once, so the call and any cleanup act on the same instance.
            TokenProvider m = _delegateProviderRef.get();
            if (m == null) {
                return Promises.reject(new AuthenticationTokenNotAvailable(getRemotePscUrl()));
            }
            return wrap(() -> {
                return providerFunc.apply(m);
            }).onError(t -> {
                cleanUpProvider(m);
            });
        }

        /**
         * Turns an exception thrown while starting a call into a rejected promise, so the callers'
         * onError cleanup also runs for it.
         */
        private <T> Promise<T> wrap(Supplier<Promise<T>> invSupplier) {
            try {
                return invSupplier.get();
            } catch (Exception e) {
                return Promises.reject(e);
            }
        }

        private void cleanUpProvider(TokenProvider prevProvider) {
            // Clears the slot only if it still holds this provider, so a newer delegate installed
            // meanwhile is kept; the old one is disposed either way.
            _delegateProviderRef.compareAndSet(prevProvider, null);
            if (prevProvider instanceof Disposable) {
                ((Disposable) prevProvider).dispose();
            }
        }
    }

    private final AggregateTokenProvider _providerImpl = new AggregateTokenProvider();

    RemoteLsppNode(Set<LsppService> lspp) {
        super(lspp);
    }

    @Override
    protected Set<Node<NodeContext>> getNeighbours(List<LsppHelper.DrSite> sites, ServersViewImpl view, TokenProvider provider) {
        Set<Node<NodeContext>> result = new HashSet<>();
        for (LsppHelper.DrSite site : sites) {
            VcNode node = new VcNode(site, view.createPublisher(), getTokenProvider(), false);
            result.add(node);
        }
        return result;
    }

    @Override
    TokenProvider getTokenProvider() {
        return this._providerImpl;
    }

    @Override
    public void dispose() {
        // After this, token calls through the aggregate provider fail as disposed, including calls
        // made by the VcNodes that share it.
        this._providerImpl.dispose();
    }

    /**
     * Gives the admin endpoint URL of the service the rotation manager currently starts from; the
     * token-not-available errors carry it.
     */
    private URI getRemotePscUrl() {
        RotationManager<LsppService> manager = super.getManager();
        LsppService startService = manager.getCurrentStart();
        return SsoUtils.getAdminEndpoint(startService).url;
    }
}
