/*
 * Builds DrSecurityTokenService proxies that run each token service call against the services of
 * an LsppRotationManagerProvider and fail over from one service to the next. The static
 * initializer makes one cglib prototype of StsProxyBase, and create clones it with a Context that
 * holds the provider, certificate and private key. FilterImpl routes each proxy method by its
 * declaring type: SecurityTokenService calls go to StsInterceptor, getUrl and getPrivateKey go to
 * DrStsInterceptor, and dispose goes to a no-op. The interceptors read the Context back from the
 * proxy, so it carries all per-proxy state.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.sf.cglib.proxy.CallbackHelper;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates security token service proxies that rotate through the services of a rotation manager.
 */
public class FederationStsProxy {

   /**
    * Per-proxy state, shared by every method of one proxy and fixed at construction.
    */
   private static final class Context {
      final LsppRotationManagerProvider provider;
      final X509Certificate cert;
      final PrivateKey key;

      Context(LsppRotationManagerProvider provider, X509Certificate cert, PrivateKey key) {
         this.provider = provider;
         this.cert = cert;
         this.key = key;
      }
   }

   private static class StsInterceptor implements MethodInterceptor {
      @Override
      public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
         StsProxyBase base = (StsProxyBase)proxy;
         Context context = (Context)base.getContext();

         for (;;) {
            RotationManager<LsppService> rm = context.provider.getManager();
            RotationManager.Rotation<LsppService> rotation = rm.create();

            for (;;) {
               try {
                  // Each attempt builds a fresh token service for the rotation's current service,
                  // and the finally block disposes it, so nothing stays open between calls.
                  DrSecurityTokenService sts = SsoFacade.createSts(rotation.getCurrent(), context.cert, context.key);
                  try {
                     return methodProxy.invoke(sts, args);
                  } finally {
                     sts.dispose();
                  }
               } catch (Exception e) {
                  // Start over when the manager has been replaced meanwhile
                  if (!rm.equals(context.provider.getManager())) {
                     break;
                  }

                  // Gives up when the failure is not a transport failure or when rotate() returns
                  // null; otherwise the inner loop retries against the service that rotate() moved
                  // to.
                  if (!shouldRotate(e) || rotation.rotate() == null) {
                     // Rethrows the exception unchanged if the intercepted method declares a
                     // matching type, so callers see their declared checked exceptions; anything
                     // else goes through Exceptions.getRuntimeException.
                     Class<?>[] declaredExceptions = method.getExceptionTypes();
                     for (Class<?> ex: declaredExceptions) {
                        if (ex.isInstance(e)) {
                           throw e;
                        }
                     }

                     throw Exceptions.getRuntimeException(e);
                  }
               }
            }
         }
      }
   }

   private static final class DrStsInterceptor implements MethodInterceptor {
      /**
       * Looked up once, so intercept can compare the invoked Method against these values.
       */
      private static final Method GET_URL;
      private static final Method GET_PRIVATE_KEY;

      static {
         try {
            GET_URL = DrSecurityTokenService.class.getDeclaredMethod("getUrl");
            GET_PRIVATE_KEY = DrSecurityTokenService.class.getDeclaredMethod("getPrivateKey");
         } catch (NoSuchMethodException e) {
            throw new RuntimeException(e.getMessage(), e);
         }
      }

      @Override
      public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) {
         StsProxyBase base = (StsProxyBase)proxy;
         Context context = (Context)base.getContext();
         if (GET_URL.equals(method)) {
            RotationManager<LsppService> manager = context.provider.getManager();
            // The URL comes from the manager's current start service, not from any rotation in
            // progress.
            LsppService start = manager.getCurrentStart();
            return SsoUtils.getAdminEndpoint(start).url;
         }

         if (GET_PRIVATE_KEY.equals(method)) {
            return context.key;
         }

         // Methods of DrSecurityTokenService other than these two are not supported by the proxy.
         throw new UnsupportedOperationException(method.toString());
      }
   }

   /**
    * dispose does nothing because each call's token service is already disposed after use, so the
    * proxy holds nothing to release.
    */
   private static final class DisposeInterceptor implements MethodInterceptor {
      @Override
      public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) {
         return null;
      }
   }

   private static class FilterImpl extends CallbackHelper {
      private static final StsInterceptor STS_INTERCEPT = new StsInterceptor();
      private static final DrStsInterceptor DR_STS_INTERCEPT = new DrStsInterceptor();
      private static final DisposeInterceptor DISPOSE_INTERCEPT = new DisposeInterceptor();


      FilterImpl() {
         super(StsProxyBase.class, null);
      }

      @Override
      protected Object getCallback(Method method) {
         // The callback is chosen by declaring type only, so a method declared anywhere else falls
         // through to NoOp and runs the superclass code.
         if (SecurityTokenService.class.equals(method.getDeclaringClass())) {
            return STS_INTERCEPT;
         }

         if (DrSecurityTokenService.class.equals(method.getDeclaringClass())) {
            return DR_STS_INTERCEPT;
         }

         if (Disposable.class.equals(method.getDeclaringClass())) {
            return DISPOSE_INTERCEPT;
         }

         return NoOp.INSTANCE;
      }
   }


   private static Factory PROTOTYPE;

   /**
    * Static initializers run in text order, so FILTER is set before the static block below uses
    * it.
    */
   private static CallbackHelper FILTER = new FilterImpl();

   private static final Logger LOGGER = LoggerFactory.getLogger(FederationStsProxy.class);

   static {
      try {
         Enhancer enhancer = new Enhancer();
         enhancer.setSuperclass(StsProxyBase.class);
         enhancer.setUseFactory(true);
         enhancer.setCallbackFilter(FILTER);
         enhancer.setCallbackTypes(FILTER.getCallbackTypes());
         enhancer.setCallbacks(FILTER.getCallbacks());
         // On failure only the log entry remains and PROTOTYPE stays null, so create then fails
         // with NullPointerException.
         PROTOTYPE = (Factory)enhancer.create(new Class[0], new Object[0]);
      } catch (Exception e) {
         LOGGER.error("static ctor failed: ", e);
      }
   }

   public static DrSecurityTokenService create(LsppRotationManagerProvider provider) {
      // Uses the shared client certificate and key pair from SsoUtils.
      return create(provider, SsoUtils.CERT, SsoUtils.KEY_PAIR.getPrivate());
   }

   public static DrSecurityTokenService create(LsppRotationManagerProvider provider, X509Certificate certificate, PrivateKey privateKey) {
      // Clones the prototype through the constructor that takes one Object, passing the Context
      // that the interceptors cast back from getContext().
      return (DrSecurityTokenService) PROTOTYPE.newInstance(
            new Class[] { Object.class },
            new Object[] {new Context(provider, certificate, privateKey)},
            FILTER.getCallbacks());
   }

   private static boolean shouldRotate(Exception exc) {
      // SslException is tested first so it never triggers rotation, even if it is also an instance
      // of one of the types below.
      if(exc instanceof SslException) {
         return false;
      }

      return exc instanceof ConnectionException
         || exc instanceof TransportProtocolException
         || exc instanceof UnexpectedStatusCodeException
         || exc instanceof ServerCommunicationException;
   }
}
