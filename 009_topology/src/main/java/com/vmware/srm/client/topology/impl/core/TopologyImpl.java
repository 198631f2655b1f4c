/*
 * Keeps a current servers view for the given LSPP URL and thumbprint, built by a ViewBuilder, and
 * refreshes it on a timer. The init methods authenticate first and arm a delayed refresh only if
 * that succeeds. Each refresh replaces the view and arms the next one, with the pending timer
 * future held in _nextTimerTask. Public entry points run their work inside the ThreadContext
 * captured at construction, and checked exceptions from that work are rethrown as runtime
 * exceptions. _viewLock orders view replacement between authentication and refresh, and destroy
 * stops the timer and disposes the builder at most once.
 */
package com.vmware.srm.client.topology.impl.core;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Pair;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.srm.client.topology.impl.core.builder.ViewBuilder;
import com.vmware.srm.client.topology.impl.core.operations.faults.ProviderNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyImpl implements Topology {

   /**
    * Timer callback that rebuilds the view of its topology while that topology is still reachable.
    * Once the topology has been garbage collected it returns null and schedules nothing, so the
    * chain of timer tasks ends there.
    */
   private static class RefreshTask implements Callable<ServersView> {

      private final WeakReference<TopologyImpl> _ref;

      private RefreshTask(TopologyImpl topology) {
         // Weak reference to avoid circular reference between the topology object
         // and the timer task.
         _ref = new WeakReference<TopologyImpl>(topology);
      }

      @Override
      public ServersView call() {
         TopologyImpl topology = _ref.get();
         if (topology == null) {
            return null;
         }

         // doRefresh schedules the next task, so each run arms its successor.
         return topology.doRefresh();
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(TopologyImpl.class);

   /**
    * Read as seconds, because scheduleNextRefreshTask passes TimeUnit.SECONDS.
    */
   private static final long REFRESH_DELAY = 300L; // 5 minutes
   /**
    * Shared by all instances; the shown code only adds and cancels tasks on it and never shuts it
    * down.
    */
   private static final ScheduledExecutorService SCHEDULED_EXEC = Utils.getScheduledExecutor();

   private final ViewBuilder _viewBuilder;

   /**
    * Set once by destroy; scheduleNextRefreshTask checks it both before and after arming a timer.
    */
   private final AtomicBoolean _disposed = new AtomicBoolean(false);

   /**
    * Guards replacement of _currentView, so authenticate can tell whether a refresh swapped the
    * view while its login was running.
    */
   private final Object _viewLock = new Object();
   /**
    * Volatile so getView can read it without the lock; null until an authentication resolves or a
    * refresh runs.
    */
   private volatile ServersView _currentView = null;

   /**
    * Holds the pending refresh timer, so a new schedule can cancel the previous one and destroy
    * can cancel the last one.
    */
   private final AtomicReference<Future<?>> _nextTimerTask = new AtomicReference<Future<?>>(null);

   // Thread context captured at construction; all work runs within it.
   private final ThreadContext _context;

   /**
    * Uses the SSO certificate and private key from SsoUtils as STS client credentials.
    */
   public TopologyImpl(URI lsppUrl, String lsppThumbprint) {
      this(lsppUrl, lsppThumbprint, SsoUtils.CERT, SsoUtils.KEY_PAIR.getPrivate());
   }

   public TopologyImpl(URI lsppUrl, String lsppThumbprint, X509Certificate stsClientCertificate,
         PrivateKey stsClientPrivateKey) {
      // Captured on the constructing thread, so later calls made from other threads run with the
      // same context.
      _context = ThreadContext.get();
      _viewBuilder = new ViewBuilder(lsppUrl, lsppThumbprint, stsClientCertificate, stsClientPrivateKey);
   }

   /**
    * A failed login leaves no timer armed, because the refresh is scheduled only in onSuccess.
    */
   public <T extends ServersView> Promise<T> init(String username, String password) {
      return executeInOwnContext(() ->
         authenticate(username, password).onSuccess(unused -> scheduleNextRefreshTask()));
   }

   public <T extends ServersView> Promise<T> init(SamlToken suToken, SamlToken actAsToken) {
      return executeInOwnContext(() ->
         authenticate(suToken, actAsToken).onSuccess(unused -> scheduleNextRefreshTask()));
   }

   public <T extends ServersView> Promise<T> initWithSolutionUser() {
      return executeInOwnContext(() ->
         authenticateWithSolutionUser().onSuccess(unused -> scheduleNextRefreshTask()));
   }

   @Override
   public <T extends ServersView> T getView() {
      // Unchecked cast: the caller chooses T, and a wrong choice fails with ClassCastException
      // where the caller uses the result.
      @SuppressWarnings("unchecked") T view = (T) _currentView;
      return view;
   }

   @Override
   public <T extends ServersView> T refresh() {
      // Runs synchronously and rearms the timer, so the refresh countdown starts again from this
      // call.
      @SuppressWarnings("unchecked") T view = (T) executeInOwnContext(this::doRefresh);
      return view;
   }

   @Override
   public <T extends ServersView> Promise<T> authenticate(String username, String password) {
      return executeInOwnContext(() ->
         authenticate(() -> _viewBuilder.startBuildView(username, password)));
   }

   @Override
   public <T extends ServersView> Promise<T> authenticate(SamlToken suToken, SamlToken actAsToken) {
      // Checked before entering the context, so a missing token gives a rejected promise instead
      // of a thrown exception; a null actAsToken is checked by the builder's login request
      // instead.
      if (suToken == null) {
         return Promises.reject(new IllegalStateException("suToken"));
      }
      return executeInOwnContext(() ->
         authenticate(() -> _viewBuilder.startBuildView(suToken, actAsToken)));
   }

   @Override
   public <T extends ServersView> Promise<T> authenticateWithSolutionUser() {
      return executeInOwnContext(() ->
         authenticate(_viewBuilder::startBuildViewWithSolutionUser));
   }

   /**
    * Starts the build and records which view was current at that moment. When the login resolves,
    * the new view is stored only if no refresh replaced _currentView in between; otherwise the
    * refresh's view is kept, but the caller still receives the login's view.
    */
   private <T extends ServersView> Promise<T> authenticate(Supplier<Promise<ServersView>> viewSupplier) {
      final Promise<ServersView> result;
      final ServersView current;
      synchronized (_viewLock) {
         // Called inside the lock, so a concurrent doRefresh cannot change _currentView between
         // starting the build and taking the snapshot.
         result = viewSupplier.get();
         current = _currentView;
      }
      @SuppressWarnings("unchecked") Promise<T> p = result.thenApply((newView) -> {
         synchronized (_viewLock) {
            if (_currentView == current) {
               _currentView = newView;
            }
         }
         @SuppressWarnings("unchecked") T newTView = (T) newView;
         return newTView;
      });
      return p;
   }

   @Override
   public boolean isAuthenticated() {
      return executeInOwnContext(_viewBuilder::isAuthenticated);
   }

   @Override
   public <T extends ServersView> Promise<T> loginPair(PairSetup<?> pairSetup, String username, String password) {
      // Sign in in LSPP with username/password.
      return doLoginPair(pairSetup, (provider) -> provider.loginWith(username, password));
   }

   @Override
   public <T extends ServersView> Promise<T> loginPair(PairSetup<?> pairSetup, X509Certificate certificate, PrivateKey key) {
      return doLoginPair(pairSetup, provider -> provider.loginWith(certificate, key));
   }

   /**
    * Holds at most one pending remote login request, keyed by its request id; each set replaces
    * the previous one.
    */
   private final AtomicReference<Pair<String, RemoteLoginServerData>> _loginDataByRequestId = new AtomicReference<>(null);

   @Override
   public Topology.RemoteLoginServerData getRemoteLoginServer(String requestId) {
      Pair<String, RemoteLoginServerData> pair = _loginDataByRequestId.get();
      // Returns null for an unknown or stale request id, and also when nothing is pending.
      if (pair != null && pair.first().equals(requestId)) {
         return pair.second();
      }

      return null;
   }

   @Override
   public void setRemoteLoginServer(String requestId, RemoteLoginServerData loginData) {
      Objects.requireNonNull(requestId, "requestId");
      Objects.requireNonNull(loginData, "loginData");

      // Atomic swap: of two concurrent setters, the later one wins and the earlier data is logged
      // as overwritten.
      Pair<String, RemoteLoginServerData> current = _loginDataByRequestId.getAndSet(new Pair<>(requestId, loginData));
      if (current != null) {
         LOGGER.warn("Overwriting existing remote login request for server {}", current.second());
      }
   }

   @Override
   public <T extends ServersView> Promise<T> loginPair(
      String requestId, PairSetup<?> pairSetup, SamlToken bearerToken, TokenProvider.RefreshData loginData) {
      Pair<String, RemoteLoginServerData> pair = _loginDataByRequestId.get();
      if (pair == null || !pair.first().equals(requestId)) {
         return Promises.reject(new IllegalArgumentException("Unknown request " + requestId));
      }

      // Consume request
      if (!_loginDataByRequestId.compareAndSet(pair, null)) {
         return Promises.reject(new IllegalArgumentException("Unknown request " + requestId));
      }

      // Sign in in LSPP with a bearer token.
      return doLoginPair(pairSetup, provider -> provider.loginWith(bearerToken, loginData));
   }

   /**
    * Perform remote LSPP login.
    */
   private <T extends ServersView> Promise<T> doLoginPair(
      PairSetup<?> pairSetup, Function<TokenProvider, Promise<SamlToken>> loginFunc) {
      // Only the implementation exposes the completion promise needed here, so any other PairSetup
      // type is rejected.
      if (!(pairSetup instanceof PairSetupImpl<?>)) {
         return Promises.reject(new IllegalArgumentException("pairSetup"));
      }

      PairSetupImpl<?> psImpl = (PairSetupImpl<?>) pairSetup;
      // materialize turns the pair setup outcome into a result value, so both success and failure
      // reach thenCompose.
      Callable<Promise<T>> call = () -> psImpl.getComplete().materialize()
         .thenCompose(result -> {
            if (result.isSuccessful()) {
               // Pair setup completed without a remote login.
               @SuppressWarnings("unchecked") T currentView = (T) _currentView;
               return Promises.resolve(currentView);
            }

            Exception err = result.getError();
            Throwable cause = err.getCause();
            // Only a failure whose cause is ProviderNotAuthenticatedException can be retried by
            // logging in, using the provider carried by that exception.
            if (!ProviderNotAuthenticatedException.class.isInstance(cause)) {
               // This is some unexpected error...
               return Promises.<T>reject(new Topology.LoginFailedException(err));
            }

            ProviderNotAuthenticatedException unauthenticated = (ProviderNotAuthenticatedException) cause;
            TokenProvider provider = unauthenticated.getProvider();
            return loginFunc.apply(provider).materialize()
               .thenCompose(pr -> {
                  if (pr.isSuccessful()) {
                     // The view is rebuilt synchronously, so the returned view is built after the
                     // login; this also rearms the refresh timer.
                     @SuppressWarnings("unchecked") T view = (T) doRefresh();
                     return Promises.resolve(view);
                  }

                  // Credential errors are wrapped as they are, token acquisition failures are
                  // wrapped by their cause, and any other error passes through unchanged.
                  if (pr.getError() instanceof TokenProvider.InvalidCredentialsException) {
                     return Promises.reject(new Topology.LoginFailedException(pr.getError()));
                  }

                  if (pr.getError() instanceof TokenProvider.AcquireTokenFailed) {
                     return Promises.reject(new Topology.LoginFailedException(
                        (Exception) pr.getError().getCause()));
                  }

                  return Promises.reject(pr.getError());
               });
         });
      return executeInOwnContext(call);
   }

   /**
    * Only the first call passes the compare-and-set, cancels the pending timer and disposes the
    * builder. Because cancel is passed false, a refresh that is already running is not
    * interrupted.
    */
   public void destroy() {
      Callable<Void> call = () -> {
         if (_disposed.compareAndSet(false, true)) {
            Future<?> nextTask = _nextTimerTask.get();
            if (nextTask != null) {
               nextTask.cancel(false);
            }

            _viewBuilder.dispose();
         }
         return null;
      };
      executeInOwnContext(call);
   }

   /**
    * startBuildView returns a view object at once; while another build is running, that is the
    * queued request's view. The timer is then rearmed.
    */
   private ServersView doRefresh() {
      synchronized (_viewLock) {
         _currentView = _viewBuilder.startBuildView();
      }
      scheduleNextRefreshTask();
      return _currentView;
   }

   /**
    * Schedules a new refresh, cancels the previous pending one and publishes the new future. If
    * another thread published first, or destroy ran in between, the new task is cancelled, so it
    * neither runs beside the winner's task nor fires after disposal.
    */
   private void scheduleNextRefreshTask() {
      if (_disposed.get()) {
         return;
      }

      Future<?> next = SCHEDULED_EXEC.schedule(
         new RefreshTask(this), REFRESH_DELAY, TimeUnit.SECONDS);
      Future<?> current = _nextTimerTask.get();
      if (current != null) {
         current.cancel(false);
      }
      if (!_nextTimerTask.compareAndSet(current, next)
         || _disposed.get()) {
         // Lost race or topology was disposed during update. Cancel the task.
         next.cancel(false);
      }
   }

   /**
    * Runs the callable with the constructor's ThreadContext installed and converts any exception
    * through Exceptions.getRuntimeException, so callers see only unchecked exceptions.
    */
   private <T> T executeInOwnContext(Callable<T> exec) {
      try {
         return ThreadContext.setupContext(exec, _context);
      } catch (Exception e) {
         throw Exceptions.getRuntimeException(e);
      }
   }
}
