/*
 * Builds ServersView instances by running an engine graph rooted at a BootstrapNode, one request
 * at a time. Each refresh or login request owns its view and supplies a NodeContext. While one
 * request runs, one further request can wait in _nextRequest, and it starts when the running one
 * completes. Login requests resolve their own promise and set the authenticated flag, while
 * refresh requests only track whether the local provider is still logged in. After a graph error
 * or a reported federation change, the graph and consistency watcher are recreated. dispose
 * rejects the queued request and disposes the graph once no build is running.
 */
package com.vmware.srm.client.topology.impl.core.builder;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.core.engine.Graph;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.BootstrapNode;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.LsppConsistencyWatcher;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.NodeContext;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.TokenProviderImpl;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.function.Function;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewBuilder implements LsppConsistencyWatcher.LsppConsistencyListener {

   /**
    * Rejects requests made after dispose.
    */
   public static class ShutdownException extends Topology.TopologyException {

      ShutdownException() {
         super("Builder is shutdown.");
      }
   }

   /**
    * One build request: it owns the view being filled and supplies the NodeContext that decides
    * how the graph treats the local token provider.
    */
   private abstract static class BaseRequest {

      private final ServersViewImpl _view;

      BaseRequest(ServersViewImpl view) {
         _view = view;
      }

      /**
       * Completes the view's local publisher with the error and closes the view, so the view ends
       * with that failure.
       */
      void reject(Exception err) {
         _view.getLocalPublisher().complete(err);
         _view.close();
      }

      final ServersViewImpl getView() {
         return _view;
      }

      final NodeContext getContext(LsppConsistencyWatcher watcher) {
         return createContext(_view, watcher);
      }

      protected abstract NodeContext createContext(ServersViewImpl view, LsppConsistencyWatcher watcher);
   }

   /**
    * Represents a refresh (reload) request for the current view.
    */
   private final class RefreshRequest extends BaseRequest {

      RefreshRequest(ServersViewImpl view) {
         super(view);
      }

      @Override
      protected NodeContext createContext(ServersViewImpl view, LsppConsistencyWatcher watcher) {
         return new NodeContext(view, watcher) {
            @Override
            public Promise<Void> initLocalTokenProvider(TokenProvider provider, Exception exc) {
               // Pass on the initialization outcome of the local token provider.
               Promise<Void> result = exc == null ? Promises.resolve(null) : Promises.reject(exc);
               // Without a provider there is nothing to check, so _authenticated is left
               // unchanged.
               if (provider == null) {
                  return result;
               }
               // Track whether the local provider is still logged in.
               return provider.isLoggedIn().thenCompose(loggedIn -> {
                  // A federation change counts as logged out, even when the provider still reports
                  // a login.
                  _authenticated = loggedIn
                        && !(exc instanceof LsppConsistencyWatcher.LsppFederationChangedException);
                  return result;
               });
            }
         };
      }
   }

   private abstract class LoginRequest extends BaseRequest {

      /**
       * Resolved with the built view after doLogin succeeds, or failed by an error at any step of
       * the login chain.
       */
      private final PromiseImpl<ServersView> _loginPromise = new PromiseImpl<>();

      LoginRequest(ServersViewImpl view) {
         super(view);
      }

      Promise<ServersView> getPromise() {
         return _loginPromise;
      }

      @Override
      void reject(Exception err) {
         // Fails both the view and the login promise.
         super.reject(err);
         _loginPromise.setError(err);
      }

      protected abstract Promise<Void> doLogin(TokenProvider provider);

      @Override
      protected final NodeContext createContext(ServersViewImpl view, LsppConsistencyWatcher watcher) {
         return new NodeContext(view, watcher) {
            @Override
            public Promise<Void> initLocalTokenProvider(TokenProvider provider, Exception exc) {
               // An init error of the local provider fails the login at once, without trying
               // doLogin.
               if (exc != null) {
                  _authenticated = false;
                  _loginPromise.setError(exc);
                  return Promises.reject(exc);
               }

               return provider.isLoggedIn().thenCompose(isLoggedIn -> {
                  // A provider that is already logged in is not logged in again; the request fails
                  // with a localized message.
                  if (isLoggedIn) {
                     Exception cause = new RuntimeException(
                        L10N.localize("viewBuilder.alreadyAuthenticated"));
                     _loginPromise.setError(cause);
                     return Promises.reject(cause);
                  }

                  // On success the view itself is the login result; errors are logged and mark the
                  // builder unauthenticated.
                  return doLogin(provider)
                        .onSuccess(unused -> {
                           _authenticated = true;
                           _loginPromise.setResult(view);
                        }).onError(err -> {
                           LOGGER.warn("Login request failed.", err);
                           _authenticated = false;
                           _loginPromise.setError(err);
                        });
               });
            }
         };
      }
   }

   private final class CredentialsLoginRequest extends LoginRequest {

      private final String _username;
      private final String _password;

      CredentialsLoginRequest(ServersViewImpl view, String username, String password) {
         super(view);
         // Validate throws IllegalArgumentException for null or empty values, so a bad request
         // fails during construction, before it is queued.
         Validate.notEmpty(username, "username");
         Validate.notEmpty(password, "password");
         _username = username;
         _password = password;
      }

      @Override
      protected Promise<Void> doLogin(TokenProvider provider) {
         return provider.loginWith(_username, _password).thenApply(unused -> null);
      }
   }

   private final class TokenLoginRequest extends LoginRequest {

      private final SamlToken _suToken;
      private final SamlToken _actAsToken;

      TokenLoginRequest(ServersViewImpl view, SamlToken suToken, SamlToken actAsToken) {
         super(view);
         Validate.notNull(suToken, "suToken");
         Validate.notNull(actAsToken, "actAsToken");
         _suToken = suToken;
         _actAsToken = actAsToken;
      }

      @Override
      protected Promise<Void> doLogin(TokenProvider provider) {
         return provider.loginWith(_suToken, _actAsToken).thenApply(unused -> null);
      }
   }

   private final class SolutionUserLoginRequest extends LoginRequest {

      SolutionUserLoginRequest(ServersViewImpl view) {
         super(view);
      }

      @Override
      protected Promise<Void> doLogin(TokenProvider provider) {
         // Precondition: the provider is a TokenProviderImpl.
         TokenProviderImpl impl = (TokenProviderImpl)provider;
         DrSecurityTokenService sts = impl.getSts();
         try {
            // Token acquisition runs synchronously here; any exception becomes a rejected
            // AcquireTokenFailed carrying the STS URL.
            SsoFacade.getTokenManager().acquireTokenByCertificate(impl.getSts());
            return Promises.resolve(null);
         } catch (Exception e) {
            return Promises.reject(new TokenProvider.AcquireTokenFailed(sts.getUrl(), e));
         }
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(ViewBuilder.class);

   /**
    * Guards _context, _nextRequest and _shutdown together, so start, completion and dispose agree
    * on whether a build is running.
    */
   private final Object _lock = new Object();

   private final URI _lsppUrl;
   private final String _lsppThumbprint;
   private final X509Certificate _certificate;
   private final PrivateKey _privateKey;

   /**
    * Set by the watcher callback and consumed at the next completion, which then rebuilds the
    * graph.
    */
   private volatile boolean _federationChanged = false;
   private volatile Graph<NodeContext> _engineGraph;
   private volatile LsppConsistencyWatcher _consistencyWatcher;

   /**
    * Context of the running build, or null when idle; while it is non-null, new requests are
    * queued.
    */
   private volatile NodeContext _context = null;
   /**
    * At most one waiting request; later requests join it or are rejected.
    */
   private volatile BaseRequest _nextRequest;
   private volatile boolean _authenticated = false;
   private volatile boolean _shutdown = false;

   public ViewBuilder(URI lsppUrl, String lsppThumbprint, X509Certificate certificate, PrivateKey privateKey) {
      _lsppUrl = lsppUrl;
      _lsppThumbprint = lsppThumbprint;
      _certificate = certificate;
      _privateKey = privateKey;
      _engineGraph = createEntityGraph(lsppUrl, _lsppThumbprint);
      _consistencyWatcher = new LsppConsistencyWatcher(this);
   }

   /**
    * Returns at once with the view to be filled. Example: with a build running and nothing queued,
    * call A queues its RefreshRequest and gets that view; call B then gets the same view, and its
    * own request is dropped. After shutdown, the returned view is already completed with
    * ShutdownException.
    */
   public ServersView startBuildView() {
      NodeContext context;
      BaseRequest request = new RefreshRequest(new ServersViewImpl());
      synchronized (_lock) {
         if (_shutdown) {
            request.reject(new ShutdownException());
            return request.getView();
         }

         if (_context != null) {
            // A refresh is already running: queue this request unless another one is
            // pending, and share the view of the pending request.
            if (_nextRequest == null) {
               _nextRequest = request;
            }
            return _nextRequest.getView();
         }

         context = request.getContext(_consistencyWatcher);
         _context = context;
      }

      startRefresh(request, context);
      return request.getView();
   }

   public Promise<ServersView> startBuildView(String username, String password) {
      return startBuildView(view -> new CredentialsLoginRequest(view, username, password));
   }

   public Promise<ServersView> startBuildView(SamlToken suToken, SamlToken actAsToken) {
      return startBuildView(view -> new TokenLoginRequest(view, suToken, actAsToken));
   }

   public Promise<ServersView> startBuildViewWithSolutionUser() {
      return startBuildView(view -> new SolutionUserLoginRequest(view));
   }

   /**
    * Login counterpart of the refresh entry point; it returns the request's login promise rather
    * than its view.
    */
   private Promise<ServersView> startBuildView(Function<ServersViewImpl, LoginRequest> producer) {
      NodeContext context;
      LoginRequest request = producer.apply(new ServersViewImpl());
      synchronized (_lock) {
         if (_shutdown) {
            request.reject(new ShutdownException());
            return request.getPromise();
         }

         if (_context != null) {
            if (_nextRequest == null) {
               _nextRequest = request;
               return request.getPromise();
            }

            // NOTE: Do not merge LoginRequest duplicates! Credentials may be different, so
            // reject the new request. A pending refresh request is replaced by the login
            // request on the same view. Callers can retry after the running operation is completed.
            if (_nextRequest instanceof LoginRequest) {
               request.reject(new IllegalStateException("Duplicate login request."));
               return request.getPromise();
            }

            // Building on the queued view means callers that already received it from a refresh
            // get the login's outcome in it.
            request = producer.apply(_nextRequest.getView());
            _nextRequest = request;
            return request.getPromise();
         }

         // Claiming _context inside the lock makes this the running build; the graph itself is
         // started after the lock is released.
         context = request.getContext(_consistencyWatcher);
         _context = context;
      }

      startRefresh(request, context);
      return request.getPromise();
   }

   public boolean isAuthenticated() {
      return _authenticated;
   }

   /**
    * Only the first call acts. If a build is running, the graph is left for handleContextComplete
    * to dispose when that build ends, and any queued request is rejected with ShutdownException.
    */
   public void dispose() {
      Graph<NodeContext> toDispose = null;
      synchronized (_lock) {
         if (_shutdown) {
            return;
         }

         _shutdown = true;
         if (_context == null) {
            toDispose = _engineGraph;
         }
      }

      if (_nextRequest != null) {
         _nextRequest.reject(new ShutdownException());
         _nextRequest = null;
      }

      if (toDispose != null) {
         toDispose.dispose();
      }
   }

   @Override
   public void federationChanged(LsppConsistencyWatcher watcher, URI lsppUrl) {
      // Only records the change; the graph is rebuilt after the running build completes.
      _federationChanged = true;
   }

   /*
      Handle completion of a pending NodeContext and start the next queued request, if any.
      Important: Any exception while processing this report will leave the ServersView
      (BaseRequest) promises unresolved and impact the proper execution.
   */
   private void handleContextComplete(NodeContext prevContext, Exception graphError) {
      // Close the completed view instance.
      prevContext.getView().close();

      // A fresh watcher and graph replace the old ones, so the next request starts on a new graph,
      // and authentication is reset to false.
      if (_federationChanged || graphError != null) {
         _federationChanged = false;
         _authenticated = false;
         _consistencyWatcher = new LsppConsistencyWatcher(this);
         _engineGraph.dispose();
         _engineGraph = createEntityGraph(_lsppUrl, _lsppThumbprint);
      }

      // Check for next refresh request. It can be refresh or login request!
      Graph<NodeContext> toDispose = null;
      BaseRequest request = null;
      NodeContext context = null;
      synchronized (_lock) {
         // Releasing _context and taking the next request in one locked step means no other
         // request can start between them.
         _context = null;

         if (_shutdown) {
            // dispose left the graph for this point because a build was still running.
            toDispose = _engineGraph;
         } else if (_nextRequest != null) {
            request = _nextRequest;
            _nextRequest = null;
            context = request.getContext(_consistencyWatcher);
            _context = context;
         }
      }

      if (request != null) {
         startRefresh(request, context);
      }

      if (toDispose != null) {
         toDispose.dispose();
      }
   }

   /**
    * Runs the graph for this context. On completion, whether it succeeded or failed, the
    * completion is handled first and the next queued request is started; a failed login request is
    * then also rejected.
    */
   private void startRefresh(BaseRequest request, NodeContext context) {
      _engineGraph.refresh(context).materialize().onSuccess(pr -> {
         handleContextComplete(context, pr.getError());
         if (pr.getError() != null && request instanceof LoginRequest) {
            request.reject(pr.getError());
         }
      });
   }

   /**
    * The bootstrap node uses the builder's STS client certificate and private key.
    */
   private Graph<NodeContext> createEntityGraph(URI lsppUrl, String lsppThumbprint) {
      return new Graph<>(new BootstrapNode(lsppUrl, lsppThumbprint, _certificate, _privateKey));
   }
}
