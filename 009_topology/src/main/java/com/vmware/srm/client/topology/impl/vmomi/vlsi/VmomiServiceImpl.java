/*
 * Routes calls made on managed-object stubs to a vmomi server. Stubs from createStub send every
 * invocation back through this interceptor, which gets a real client stub from createDelegateStub;
 * the vmomi Client is built only after version negotiation. Content retrieval and version
 * negotiation each run behind a back-off retry wrapper, and login chains content retrieval into
 * the subclass login. Each call stores the current login stamp and start time in its context: a
 * NotAuthenticated failure can lead to a re-login and a retry, and a connectivity failure restarts
 * content retrieval. The constructor blocks until the vmodl context is ready.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.reactive.impl.request.RequestContext;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.common.SrmNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.pc.PropertyCollectorProxy;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.record.VmomiCallRecorder;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ClientExceptionTranslator;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.lang.reflect.Method;
import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches method invocations to the server via vmomi calls.
 * Provides the ServiceInstance content as an async operation.
 */
public abstract class VmomiServiceImpl<S extends ManagedObject, D extends DataObject>
      extends ManagedMethodInterceptor
      implements Service<S, D>, Disposable {


   /**
    * General logger, used for the retry-limit warning, version negotiation failures and logout
    * failures.
    */
   private static final Logger LOGGER =
         LoggerFactory.getLogger(VmomiServiceImpl.class);

   /**
    * Separate named logger for per-invocation timing: at debug level it logs elapsed milliseconds,
    * otherwise one info line per invocation.
    */
   private static final Logger PERFORMANCE_LOGGER =
           LoggerFactory.getLogger("com.vmware.srm.client.performance.vmomi");

   // Maximum number of retries for a failed request.
   private static final int RETRIES = 2;

   /**
    * Sorts a failure into connectivity trouble or not by first translating it with
    * ClientExceptionTranslator. SSL errors give false, and connection, transport protocol and
    * unexpected status code errors give true. Anything else, such as NotAuthenticated, gives
    * false. Both back-off wrappers and the failed-invocation handler rely on this.
    */
   public static boolean shouldDoBackOff(Exception exc) {

      Exception translated = ClientExceptionTranslator.translate(exc);

      // if an ssl error occurs, we most likely won't be able to recover.
      if (translated instanceof SslException) {
         return false;
      }

      // Only non-SSL errors reach this point, so an SslException that is also a
      // ConnectionException has already returned false.
      return translated instanceof ConnectionException ||
            translated instanceof TransportProtocolException ||
            translated instanceof UnexpectedStatusCodeException;
   }

   /** The login stamp context key. */
   private static final String LOGIN_STAMP = "srm.client.vmomiservice.loginStamp";

   /** The invocation start time context stamp key. */
   private static final String START_TIME_CONTEXT_KEY = "srm.client.vmomiservice.invstarttime";

   /**
    * Localization key used by getFixedMessage; its arguments are the server description, the
    * server URL and the original localized message.
    */
   private static final String CONNECT_FAILED_KEY = "serviceImpl.connectFailed";

   // uri to the server
   private final URI _server;
   // HttpConfiguration
   private final HttpConfiguration _httpConfiguration;
   // client specific server description.
   // Used mainly for logging and internal lookups.
   private final String _serverDescription;
   // vmodl initializer
   private final VmodlContextInitializer _vmodlInitializer;
   // the ServiceInstance ref
   private final ManagedObjectReference _siRef;
   // Wraps a 'RetrieveContent' op and its retries
   private final BackOffRetryWrapper<D> _getContentWrapper;
   // Wraps a 'NegotiateVersion' op and its retries
   private final BackOffRetryWrapper<VmodlVersion> _negotiateVersionWrapper;
   // Wraps vmomi client creation
   private final AsyncOpRetryWrapper<Client> _getVmomiClient;
   // Helper to synchronize login operations
   private final LoginHelper _loginHelper;
   // token provider passed by the creator
   private final TokenProvider _provider;
   /**
    * Records invocations while VmomiCallRecorder is enabled; it is given the server GUID after
    * each successful content retrieval and the version after each successful negotiation.
    */
   private final VmomiCallRecorder _recorder;

   /**
    * Package-private constructor that validates server, httpConfiguration, vmodlInitializer and
    * siRef; provider and serverDescription may be null.
    */
   VmomiServiceImpl(
         URI server,
         HttpConfiguration httpConfiguration,
         VmodlContextInitializer vmodlInitializer,
         TokenProvider provider,
         ManagedObjectReference siRef,
         String serverDescription) {

      // The superclass receives the arguments before the null checks below can reject them,
      // because super must come first.
      super(server, serverDescription);

      if (server == null) {
         throw new IllegalArgumentException("server");
      }

      if (httpConfiguration == null) {
         throw new IllegalArgumentException("httpConfiguration");
      }

      if (vmodlInitializer == null) {
         throw new IllegalArgumentException("vmodlContextInitializer");
      }

      if (siRef == null) {
         throw new IllegalArgumentException("serviceInstance");
      }

      _server = server;
      _httpConfiguration = httpConfiguration;
      // A null provider is allowed here; shouldRetryRequest then never retries.
      _provider = provider;
      _siRef = siRef;
      _serverDescription = serverDescription;

      try {
         // Blocks the constructing thread, since the recorder, createStub and client creation all
         // read the vmodl context.
         vmodlInitializer.waitToComplete();
      } catch (InterruptedException e) {
         // Restores the interrupt flag before construction fails with an unchecked exception.
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }

      _vmodlInitializer = vmodlInitializer;

      _recorder = new VmomiCallRecorder(_vmodlInitializer.getVmodlContext());

      // Each retrieval builds a fresh ServiceInstance stub from the configured ref, and on success
      // hands the content's server GUID to the recorder; the string labels the operation.
      _getContentWrapper = new BackOffRetryWrapper<D>(
            () -> retrieveContent(createStub(siRef)).onSuccess(
                  c -> {
                     _recorder.setGuid(getServerGuid(c));
                  }),
            "'RetrieveContent' for " + serverDescription + " at " + server.getHost()) {

         // Uses the same connectivity classification as the rest of the class.
         @Override
         protected boolean shouldDoBackOff(Exception exc) {
            return VmomiServiceImpl.shouldDoBackOff(exc);
         }
      };

      // On success the negotiated version also goes to the recorder.
      _negotiateVersionWrapper = new BackOffRetryWrapper<VmodlVersion>(
            () -> getVersionInternal().onSuccess(
                  _recorder::setVersion), "'NegotiateVersion' for " + serverDescription +
            " at " + server.getHost()) {

         @Override
         protected boolean shouldDoBackOff(Exception exc) {
            return VmomiServiceImpl.shouldDoBackOff(exc);
         }
      };

      // The client's version class comes from the negotiated version, so a Client is never built
      // before negotiation resolves; a failed negotiation fails client creation.
      Supplier<Promise<Client>> supplier =
            () -> _negotiateVersionWrapper.get()
            .thenApply(
               version -> {
                  // create the client
                  return Client.Factory.createClient(
                     _server,
                     version.getVersionClass(),
                     _vmodlInitializer.getVmodlContext(),
                     VlsiClientUtils.createClientConfig(
                        _httpConfiguration));
               });

      // createDelegateStub, getVmomiClient and onShutdown all obtain the client through this
      // wrapper.
      _getVmomiClient = new AsyncOpRetryWrapper<>(supplier);

      // A login reuses the retried content promise and then runs doLogin on the content;
      // beforeMethodInvoked and shouldRetryRequest also use this helper for stamps and re-login.
      _loginHelper =
            new LoginHelper() {
               @Override
               Promise<Void> login() {
                  return _getContentWrapper.get()
                        .thenCompose(
                           content -> doLogin(content));
               }
            };
   }

   @Override
   public URI getServerUrl() {
      return _server;
   }

   @Override
   public <T extends ManagedObject> T createStub(ManagedObjectReference moRef) {
      VmodlContext context = _vmodlInitializer.getVmodlContext();
      ManagedObjectType moType = VlsiClientUtils.getType(moRef, context.getVmodlTypeMap());
      Class<T> moBackingClass = moType.getTypeClass();
      T result = StubCreator.create(moRef, moBackingClass, this);
      VlsiClientUtils.setOperationId((Stub)result);
      return result;
   }

   @Override
   public Promise<S> getServiceInstance() {
      return getContent().thenApply(
            c -> {
               ManagedObjectReference siRef = new ManagedObjectReference(
                     _siRef.getType(), _siRef.getValue(), getServerGuid(c));
               return createStub(siRef);
            });
   }

   @Override
   public Promise<D> getContent() {
      // When recording is on, an extra retrieveContent is issued on a fresh stub; its promise is
      // ignored, and the caller still gets the wrapper's result.
      if (VmomiCallRecorder.isEnabled()) {
          retrieveContent(createStub(_siRef));
      }
      return _getContentWrapper.get();
   }

   public TokenProvider getTokenProvider() {
      return _provider;
   }

   @Override
   public void dispose() {
      shutdown();
   }

   @Override
   public String toString() {
      // Also used as the server label in log lines and in the login failure message.
      return String.format("%s at %s", _serverDescription, getServerUrl());
   }

   public KeyStore getTrustStore() {
      return _httpConfiguration.getTrustStore();
   }

   public ThumbprintVerifier getVerifier() {
      return _httpConfiguration.getThumbprintVerifier();
   }

   public VmodlTypeMap getTypeMap() {
      return _vmodlInitializer.getVmodlContext().getVmodlTypeMap();
   }

   VmodlVersionMap getVersionMap() {
      return _vmodlInitializer.getVmodlContext().getVmodlVersionMap();
   }

   @Override
   public final Promise<VmodlVersion> getVersion() {
      return _negotiateVersionWrapper.get();
   }

   /**
    * Subclass hook, called only through getVersionInternal, which also turns a synchronous throw
    * into a rejected promise.
    */
   protected abstract Promise<VmodlVersion> negotiateVersion();

   /**
    * Extracts the server GUID from content; it is used for the recorder and for GUID-bearing
    * ServiceInstance refs.
    */
   protected abstract String getServerGuid(D target);

   protected abstract Promise<D> retrieveContent(S serviceInstanceStub);

   /**
    * Receives the locale id from L10N; a failure is rewrapped by doLogin as LoginFailedException.
    */
   protected abstract Promise<Void> login(D content, String localeId);

   /**
    * Called only from onShutdown, outside any request context.
    */
   protected abstract Promise<Void> logout(D content);

   @Override
   Promise<? extends ManagedObject> createDelegateStub(ManagedObjectReference moRef) {
      VmodlContext context = _vmodlInitializer.getVmodlContext();
      return _getVmomiClient.get()
            .thenApply(client -> {
               ManagedObject mo = VlsiClientUtils.createStub(moRef, client, context.getVmodlTypeMap());
               if (mo instanceof PropertyCollector) {
                  ManagedObjectReference siRef =
                      new ManagedObjectReference(_siRef.getType(),
                            _siRef.getValue(), mo._getRef().getServerGuid());
                  return new PropertyCollectorProxy((PropertyCollector)mo, siRef);
               }

               return mo;
            });
   }

   @Override
   protected Promise<Boolean> shouldRetryRequest(
         ManagedObjectProxy moProxy, ManagedObject mo, Method method,
         Map<String, Object> context, Exception err, int failedTries) {

      // With RETRIES at 2, failedTries of 1 and 2 may go on, while 3 resolves false.
      if (failedTries > RETRIES) {
         LOGGER.warn("Max retry count exceeded for '{}'.", this);
         return Promises.resolve(false);
      }

      if (!retryOnError(err)) {
         return Promises.resolve(false);
      }

      if (_provider == null) {
         return Promises.resolve(false);
      }

      // only if the provider is available
      return _provider.isLoggedIn()
            .thenCompose(
                  isAvailable -> {
                     if (!isAvailable) {
                        return Promises.resolve(false);
                     }

                     // provider is available, perform the retry, if the login is successful
                     Long loginStamp = (Long)context.get(LOGIN_STAMP);
                     if (loginStamp == null) {
                        String msg = "No login stamp in context for '" + method + "'";
                        return Promises.reject(new IllegalArgumentException(msg));
                     }

                     // Resolves true only once retryLogin succeeds; if the re-login fails, the
                     // decision promise rejects.
                     return _loginHelper.retryLogin(loginStamp)
                           .thenApply(unused -> true);
                  });
   }

   /**
    * Protected so subclasses can widen it; by default only NotAuthenticated triggers a re-login
    * retry.
    */
   protected boolean retryOnError(Exception err) {
      return err instanceof NotAuthenticated;
   }

   @Override
   void beforeMethodInvoked(ManagedObject mo, Method method, Object[] args, Map<String, Object> context) {
      // The stamp of the login current at call start, later used by shouldRetryRequest.
      long currentStamp = _loginHelper.getCurrentStamp();
      context.put(LOGIN_STAMP, currentStamp);

      LocalDateTime startTime = LocalDateTime.now();
      context.put(START_TIME_CONTEXT_KEY, startTime);
      if (!VmomiCallRecorder.isEnabled()) {
          return;
      }
      // Treats the last argument as the call's result promise and records the ref, method and
      // arguments with either the result or the error once it settles.
      Promise<?> result = (Promise<?>) args[args.length - 1];
      // Taken before the call settles, so the recorded time is the start time.
      Date now = new Date();
      result.materialize().onSuccess((pr) -> {
        if (pr.isSuccessful()) {
          _recorder.methodInvoked(mo._getRef(), method, args, pr.getResult(), null, now);
        } else {
          _recorder.methodInvoked(mo._getRef(), method, args, null, pr.getError(), now);
        }
      });
   }

   @Override
   Object afterMethodInvoked(
         ManagedObject mo, Method method, Object[] args, Map<String, Object> context, Object result) {

      if (PERFORMANCE_LOGGER.isDebugEnabled()) {
          // Uses the start time stored by beforeMethodInvoked; for example, a start of
          // 10:00:00.000 and an end of 10:00:00.250 logs 250 ms.
          LocalDateTime startTime = (LocalDateTime) context.get(START_TIME_CONTEXT_KEY);
          LocalDateTime endTime = LocalDateTime.now();
          Duration diff = Duration.between(startTime, endTime);
          PERFORMANCE_LOGGER.debug("{} ms -> [{}] successful invocation of {} {}", diff.toMillis(), this, mo._getRef(), method);
      } else {
          PERFORMANCE_LOGGER.info("Successfully completed invocation of '{}' on '{}'", method.getName(), mo._getRef());
      }

      // The result passes through unchanged.
      return result;
   }

   @Override
   Throwable afterMethodInvoked(
         ManagedObject mo, Method method, Object[] args, Map<String, Object> context, Throwable error) {

      if (PERFORMANCE_LOGGER.isDebugEnabled()) {
          LocalDateTime startTime = (LocalDateTime) context.get(START_TIME_CONTEXT_KEY);
          LocalDateTime endTime = LocalDateTime.now();
          Duration diff = Duration.between(startTime, endTime);
          // Four placeholders and five arguments: SLF4J treats the trailing error as the throwable
          // and logs its stack trace.
          PERFORMANCE_LOGGER.debug("{} ms -> [{}] FAILED invocation of {} {}", diff.toMillis(), this, mo._getRef(), method, error);
      } else {
          PERFORMANCE_LOGGER.info("Invocation of '{}' on '{}' failed with '{}'.", method.getName(), mo._getRef(), error);
      }

      // A connectivity failure resets the content wrapper and starts a new retrieval only when
      // reset reports true. That retrieval is not awaited, and the failing call still gets its
      // transformed error.
      if (error instanceof Exception && shouldDoBackOff((Exception)error)) {
         // reset the operation and kick off a new retrieve
         if (_getContentWrapper.reset()) {
             _getContentWrapper.get();
         }
      }

      // The caller receives the localized or rewrapped error from transformException.
      return transformException(error);
   }

   @Override
   void onShutdown() {
      Promise<Void> logout;
      try {
         // Logout needs the service content, so it runs after getContent resolves.
         logout = getContent()
               .thenCompose(
                     c -> {
                        try {
                           // Runs logout outside the current request context; a synchronous throw
                           // becomes a rejected promise so the chain still settles.
                           return RequestContext.noContext(() -> logout(c));
                        } catch (Exception e) {
                           return Promises.reject(e);
                        }
                     });
      } catch (Exception exc) {
         // If building the logout chain throws, logout counts as done, so the client shutdown
         // still happens.
         LOGGER.error("'logout' for '{}' failed: ", this, exc);
         logout = Promises.resolve(null);
      }

      // Materializing the logout means the client is shut down after logout settles, whether it
      // succeeded or failed.
      _getVmomiClient.get().thenCombine(
            logout.materialize(),
            (client, unused) ->  {
               client.shutdown();
               return null;
            });
   }

   private String getFixedMessage(Throwable error) {
      // Builds a localized message naming this server and URL, with the original error's localized
      // message appended.
      return L10N.localize(
            CONNECT_FAILED_KEY, _serverDescription,
            getServerUrl(), error.getLocalizedMessage());
   }

   private Exception fixStackTrace(Exception toFix, Throwable origErr) {
      // Gives the rebuilt exception the original stack trace, so logs point at the real failure
      // site.
      toFix.setStackTrace(origErr.getStackTrace());
      return toFix;
   }

   /**
    * Calls the subclass negotiation, turns a synchronous throw into a rejection, and on failure
    * translates and then transforms the error before wrapping it with Exceptions.wrap.
    */
   private Promise<VmodlVersion> getVersionInternal() {
      Promise<VmodlVersion> result;
      try {
         result = negotiateVersion();
      } catch (Exception exc) {
         LOGGER.warn("Calling 'negotiateVersion' failed: ", exc);
         return Promises.reject(exc);
      }

      return result.materialize()
            .thenCompose(
                  pr -> {
                     if (pr.isSuccessful()) {
                        return Promises.resolve(pr.getResult());
                     }

                     Exception translated = ClientExceptionTranslator.translate(pr.getError());
                     return Promises.reject(
                           Exceptions.wrap(transformException(translated)));
                  });
   }

   /** Creates untracked user stub. */
   protected <T extends ManagedObject> Promise<T> createFreeStub(ManagedObjectReference moRef) {
      return createDelegateStub(moRef)
            .thenApply(
                  stub -> {
                     VmodlContext context = _vmodlInitializer.getVmodlContext();
                     ManagedObjectType moType = VlsiClientUtils.getType(moRef, context.getVmodlTypeMap());
                     Class<T> moBackingClass = moType.getTypeClass();
                     T result = StubCreator.create(moRef, moBackingClass, new LoggingMethodInterceptor(stub, _server, _serverDescription));
                     VlsiClientUtils.setOperationId((Stub)result);

                     return result;
                  });
   }

   protected <T extends ManagedObject> Promise<T> createLoginStub(ManagedObjectReference moRef) {
      // Builds a free stub and then lets the provider turn it into a login stub; it needs a
      // non-null provider.
      return this.<T>createFreeStub(moRef)
            .thenCompose(_provider::createLoginStub);
   }

   @Override
   public final Promise<Client> getVmomiClient() {
      return _getVmomiClient.get();
   }

   private Promise<Void> doLogin(D content) {

      // A successful login passes through, while a failure becomes LoginFailedException with a
      // localized message naming this server and the original error as cause.
      return login(content, L10N.getLocaleId())
            .materialize()
            .thenCompose(
                  pr -> {
                     if (pr.isSuccessful()) {
                        return Promises.resolve(pr.getResult());
                     }

                     String msg = L10N.localize(
                           "loginFailed.msg",
                           toString());
                     return Promises.reject(
                           new LoginFailedException(msg, pr.getError()));
                  });
   }

   /**
    * Rewrites errors for callers. For example, a ConnectionException becomes a new
    * ConnectionException with the localized message, its original cause and its original stack
    * trace. NotAuthenticated becomes SrmNotAuthenticatedException and keeps its own trace, and
    * other errors return unchanged.
    */
   private Throwable transformException(Throwable error) {

      Exception toWrap = null;

      // Connection, SSL and transport errors are rebuilt with a localized message naming this
      // server. They keep the original cause. SSL goes first, as an SslException is a
      // ConnectionException too.
      if (error instanceof SslException) {
         String fixedMsg = getFixedMessage(error);
         toWrap = new SslException(fixedMsg, error.getCause());
      } else if (error instanceof ConnectionException) {
         String fixedMsg = getFixedMessage(error);
         toWrap = new ConnectionException(fixedMsg, error.getCause());
      } else if (error instanceof TransportProtocolException) {
         String fixedMsg = getFixedMessage(error);
         toWrap = new TransportProtocolException(fixedMsg, error.getCause());
      } else if (error instanceof UnexpectedStatusCodeException) {
         String fixedMsg = getFixedMessage(error);
         // Unlike the branches above, the status code error itself becomes the cause, and the
         // result is a ConnectionException.
         toWrap = new ConnectionException(fixedMsg, error);
      } else if (error instanceof NotAuthenticated) {
         error = new SrmNotAuthenticatedException((NotAuthenticated)error);
      }

      if (toWrap == null) {
         return error;
      }

      // if a 'toWrap' is assigned, fix its stack trace to the original one
      return fixStackTrace(toWrap, error);
   }
}
