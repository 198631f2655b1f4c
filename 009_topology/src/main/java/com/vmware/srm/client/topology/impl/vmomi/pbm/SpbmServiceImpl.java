package com.vmware.srm.client.topology.impl.vmomi.pbm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.FixedVersionServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigManagerUtils;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.ManagedObjectProxy;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.version.internal.version11;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang.Validate;

/**
 * The implementation of {@link SpbmService}.<br>
 */
public class SpbmServiceImpl extends
      FixedVersionServiceImpl<ServiceInstance, ServiceInstanceContent>
      implements
         SpbmService {

   public static final Class<? extends Annotation> VERSION = version11.class;
   /**
    * VERSION is declared above this line so it is already set when this static initializer runs.
    * Moving it below would pass null.
    */
   public static final VmodlContextInitializer VMODL_INIT = new VmodlContextInitializer(VmodlContext.initContext(new String[0],
                                                                                                                 false),
                                                                                        VERSION);
   public static final ManagedObjectReference SERVICE_INSTANCE = ClientUtils
         .createMoRef("PbmServiceInstance",
                      "ServiceInstance",
                      null);

   private static final String VC_SESSION_CONTEXT_KEY = "vcSessionCookie";
   private final Supplier<Promise<String>> _vcSessionSupplier;
   /**
    * Null until a login has confirmed a session, and cleared on logout. Volatile because
    * createStub and the retry path read it without locking.
    */
   private volatile String _currentVcSession;

   /**
    * Constructs a new instance.
    *
    * @param server
    *           the server to connect to.
    * @param store
    *           the key store to use to store trusted certificates.
    * @param tokenProvider
    *           the token provider for the Stubs.
    * @param vcSessionSupplier
    *           the supplier of the VC session
    */
   public SpbmServiceImpl(URI server, KeyStore store,
                             TokenProvider tokenProvider,
                             Supplier<Promise<String>> vcSessionSupplier) {
      super(server,
            HttpConfigManagerUtils.COMMON_MANAGER.getConfiguration(),
            VMODL_INIT,
            tokenProvider,
            SERVICE_INSTANCE,
            "Storage Policy Server",
            VERSION);
      // Validate throws IllegalArgumentException on a null supplier. The check comes after super
      // because the super call must come first.
      Validate.notNull(vcSessionSupplier, "vcSessionSupplier");
      _vcSessionSupplier = vcSessionSupplier;
      // Adds the certificates to the static COMMON_MANAGER, whose configuration was just passed to
      // super. Every service built on that manager therefore sees them.
      HttpConfigManagerUtils.COMMON_MANAGER.addThumbprints(store);
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T extends ManagedObject> T createStub(
                                                 ManagedObjectReference moRef) {
      T stub = super.createStub(moRef);
      // Reads the volatile field once, so the null check and the stored cookie use the same value
      // even if login or logout runs at the same time.
      String vcSession = _currentVcSession;
      // Before the first successful login, stubs are returned with no request context and carry no
      // VC session cookie.
      if (vcSession != null) {
         RequestContext rc = new RequestContextImpl();
         rc.put(VC_SESSION_CONTEXT_KEY, vcSession);
         ((Stub) stub)._setRequestContext(rc);
      }
      return stub;
   }

   @Override
   protected String getServerGuid(ServiceInstanceContent content) {
      return content.getAboutInfo().getInstanceUuid();
   }

   @Override
   protected Promise<ServiceInstanceContent> retrieveContent(
                                                             ServiceInstance serviceInstance) {
      FuturePromise<ServiceInstanceContent> result = new FuturePromise<>();
      serviceInstance.retrieveContent(result);
      return result;
   }

   @Override
   protected Promise<Void> login(ServiceInstanceContent content, String locale) {
      // The new VC session is stored only after a call made with it succeeds. If the supplier or
      // the probe call fails, the returned promise rejects and _currentVcSession keeps its
      // previous value.
      return _vcSessionSupplier.get().thenCompose(
         vcSession -> { return this.<ServiceInstance>createFreeStub(SERVICE_INSTANCE).thenCompose(
            si -> {
               // making sure that the vc session is active
               RequestContext rc = new RequestContextImpl();
               rc.put(VC_SESSION_CONTEXT_KEY, vcSession);
               ((Stub) si)._setRequestContext(rc);
               FuturePromise<ManagedObjectReference> fp = new FuturePromise<>();
               // The returned reference is not used. This call only proves the server accepts the
               // session.
               si.getPbmDebugManager(fp);
               return fp.thenApply(unused -> {
                  _currentVcSession = vcSession;
                  return null;
               });
            }); });
   }

   @Override
   protected Promise<Void> logout(ServiceInstanceContent content) {
      // Nothing is sent to the server. Clearing the field means stubs created afterwards carry no
      // session cookie.
      _currentVcSession = null;
      return Promises.resolve(null);
   }

   @Override
   protected boolean retryOnError(Exception err) {
      // An expired vc session shows up as a SecurityError; such requests
      // should be retried with a new session.
      return err instanceof SecurityError;
   }

   /**
    * Checks if the given request should be retried. If it is to be retried,
    * the proxy's request context is updated with the current vc session.
    *
    * @param moProxy
    *           the service's internal proxy.
    * @param mo
    *           the managed object the request was made on.
    * @param method
    *           the invoked method.
    * @param context
    *           the context for the invocation.
    * @param err
    *           the exception the request has failed with.
    * @param failedTries
    *           the number of successive retries performed so far.
    * @return a Promise which will resolve to <code>true</code> if the given
    *         request is to be retried.
    */
   @Override
   protected Promise<Boolean> shouldRetryRequest(ManagedObjectProxy moProxy,
                                                 ManagedObject mo, Method method, Map<String, Object> context,
                                                 Exception err, int failedTries) {
      return super.shouldRetryRequest(moProxy,
                                      mo,
                                      method,
                                      context,
                                      err,
                                      failedTries)
            .thenApply(
                       retry -> {
                          // The session is read when the retry is decided, not when the request
                          // was first made. A retry therefore uses whatever session the latest
                          // login stored.
                          if (retry) {
                             RequestContext rs = new RequestContextImpl();
                             rs.put(VC_SESSION_CONTEXT_KEY,
                                    _currentVcSession);
                             // Replaces the whole request context of the proxy instead of adding a
                             // key to the existing one.
                             moProxy._setRequestContext(rs);
                          }
                          return retry;
                       });
   }
}
