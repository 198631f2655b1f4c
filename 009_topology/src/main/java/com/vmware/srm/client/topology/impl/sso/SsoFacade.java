/*
 * Holds the two process-wide token managers, created once when the class loads. It also builds
 * holder-of-key STS clients for an SSO registration. createSts finds the admin and token
 * endpoints, gets the SSO signing certificates from the admin endpoint with an anonymous blocking
 * call, and builds a pool of STS clients from them. It then returns a cglib subclass of
 * StsProxyBase whose calls all go to PooledSts. PooledSts borrows a pooled client for each token
 * call, and disposing the proxy closes the pool.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.external.ExternalTokenManager;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.pool.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to SSO: the process-wide token managers and holder-of-key STS clients.
 */
public class SsoFacade {

   private static final Logger LOGGER = LoggerFactory.getLogger(SsoFacade.class);

   private static final TokenManager TOKEN_MANAGER = new TokenManager();
   private static final ExternalTokenManager EXTERNAL_TOKEN_MANAGER = new ExternalTokenManager();

   /**
    * Serves the token service calls of one STS proxy from a pool of clients; dispose closes the
    * pool.
    */
   private static final class PooledSts implements MethodInterceptor {
      /**
       * Pool that every token call of this proxy borrows from; it is closed when the proxy is
       * disposed.
       */
      private final ObjectPool _pool;
      /**
       * Returned by getUrl; createSts passes the admin endpoint URL, not the token endpoint URL.
       */
      private final URI _url;
      private final PrivateKey _key;

      PooledSts(ObjectPool pool, URI url, PrivateKey key) {
         _pool = pool;
         _url = url;
         _key = key;
      }

      /**
       * Routes each call by the interface that declares it. DrSecurityTokenService methods are
       * answered locally, with getUrl giving _url and any other method of it giving _key. A
       * Disposable call closes the pool. Object methods run on the proxy itself, so no client is
       * borrowed. Every other method runs on a borrowed client.
       */
      @Override
      public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
         Class<?> type = method.getDeclaringClass();
         if (type == DrSecurityTokenService.class) {
            return "getUrl".equals(method.getName()) ? _url : _key;
         }
         if (type == Disposable.class) {
            try {
               _pool.close();
            } catch (Exception e) {
               // A failure to close is only logged, so dispose never throws.
               LOGGER.warn("Failed to close STS pool for '{}'", _url, e);
            }
            return null;
         }
         if (type == Object.class) {
            return proxy.invokeSuper(obj, args);
         }

         Object sts = _pool.borrowObject();
         try {
            // Unwrapping InvocationTargetException lets callers see the client's own exception
            // instead of the reflective wrapper.
            return method.invoke(sts, args);
         } catch (InvocationTargetException e) {
            throw e.getCause();
         } finally {
            // The client goes back to the pool even when the call throws, so failures do not drain
            // the pool.
            _pool.returnObject(sts);
         }
      }
   }

   public static TokenManager getTokenManager() {
      return TOKEN_MANAGER;
   }

   public static ExternalTokenManager getExternalTokenManager() {
      return EXTERNAL_TOKEN_MANAGER;
   }

   /**
    * Creates a holder-of-key STS for the token endpoint of the SSO registration, trusting the
    * endpoint's SSL certificates and the SSO signing certificates. getUrl gives the admin endpoint.
    */
   public static DrSecurityTokenService createSts(LsppService sso, X509Certificate cert, PrivateKey key)
         throws GeneralSecurityException, IOException {
      LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(sso);
      LsppServiceEndpoint stsEp = SsoUtils.getStsEndpoint(sso);

      Set<X509Certificate> sslCerts = stsEp.getCertificates();
      List<X509Certificate> chain = CertificateUtils.buildCertificatePath(sslCerts);
      // The thumbprint is the SHA-256 of the first certificate of the built chain, or null when no
      // chain could be built.
      String thumbprint = chain.isEmpty() ? null : SslUtil.computeCertificateThumbprint(chain.get(0), "SHA-256");

      // Building the config first fetches the signing certificates over the network, so this
      // blocks before the pool exists.
      ObjectPool pool = StsUtils.createPool(SsoUtils.createStsConfig(
            stsEp.url.toURL(), cert, key,
            sslCerts.toArray(new X509Certificate[0]), thumbprint,
            getSsoSignCertificates(adminEp)));

      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(StsProxyBase.class);
      // The callback receives the admin endpoint URL and the holder-of-key private key that the
      // proxy reports back.
      enhancer.setCallback(new PooledSts(pool, adminEp.url, key));
      return (DrSecurityTokenService) enhancer.create();
   }

   /**
    * Reads the token signing certificates from the SSO admin endpoint (anonymous call, blocking).
    */
   public static X509Certificate[] getSsoSignCertificates(LsppServiceEndpoint adminEp)
         throws GeneralSecurityException, IOException {
      // With no thumbprint and no token provider the service can only make anonymous calls. It
      // trusts only the certificates registered for the admin endpoint.
      SsoServiceImpl service = new SsoServiceImpl(adminEp.url, null,
            CertificateUtils.createTrustStore(adminEp.getCertificates()), null);
      try {
         ServiceContent content = SyncUtils.getSync(service.getContent());
         ConfigurationManagementService cms = service.createStub(content.getConfigurationManagementService());
         FuturePromise<String[]> certs = new FuturePromise<>();
         // The result is delivered into the promise, which getSync then waits for.
         cms.getIssuersCertificates(certs);
         return SsoUtils.generateRootCertificates(SyncUtils.getSync(certs));
      } finally {
         // The service is disposed in finally, so it is released even if a call fails.
         service.dispose();
      }
   }
}
