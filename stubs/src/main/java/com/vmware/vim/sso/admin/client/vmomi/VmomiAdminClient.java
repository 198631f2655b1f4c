/* Stand-in for the SSO admin client: an admin client over the vmomi client, whose calls block until answered. */
package com.vmware.vim.sso.admin.client.vmomi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;

class VmomiAdminClient implements AdminClient {

   private static VmodlContext _context;

   private final Client _client;

   VmomiAdminClient(VmomiClientConfiguration config) {
      HttpConfiguration http = HttpConfiguration.Factory.newInstance();
      if (config.getSslConfiguration() != null) {
         http.setThumbprintVerifier(config.getSslConfiguration().getThumbprintVerifier());
      }
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(http);
      _client = Client.Factory.createClient(config.getServiceUri(), config.getVersion().getVersionClass(),
            context(), clientConfig);
   }

   private static synchronized VmodlContext context() {
      if (_context == null) {
         _context = VmodlContext.initContext(new String[0], false);
      }
      return _context;
   }

   @Override
   public ServerConfigurator getServerConfigurator() {
      return () -> {
         ServiceInstance instance = _client.createStub(ServiceInstance.class,
               new ManagedObjectReference("SsoAdminServiceInstance", "ServiceInstance", null));
         ServiceContent content = call(instance::retrieveServiceContent);
         ConfigurationManagementService cms = _client.createStub(ConfigurationManagementService.class,
               content.getConfigurationManagementService());
         Set<X509Certificate> result = new LinkedHashSet<>();
         try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String cert : call(cms::getIssuersCertificates)) {
               result.add((X509Certificate) factory.generateCertificate(
                     new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert))));
            }
         } catch (CertificateException e) {
            throw new IllegalStateException("The SSO issuer certificates are not valid", e);
         }
         return result;
      };
   }

   /** A fault comes out as the server threw it, any other failure as IllegalStateException. */
   private static <T> T call(Consumer<BlockingFuture<T>> method) {
      BlockingFuture<T> future = new BlockingFuture<>();
      method.accept(future);
      try {
         return future.get();
      } catch (ExecutionException e) {
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw new IllegalStateException(e.getCause());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      }
   }

   @Override
   public void dispose() {
      _client.shutdown();
   }
}
