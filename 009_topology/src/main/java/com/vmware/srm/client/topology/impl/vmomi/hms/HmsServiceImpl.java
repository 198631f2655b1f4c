/*
 * Connects to the HBR Management Server over VMODL by giving VersionsXmlServiceImpl the
 * service-specific pieces: the server GUID, read from the content's site UUID; how content is
 * fetched from the service instance; and session login and logout through the content's session
 * manager. The VMODL initializer, the service-instance reference and the HTTP configuration
 * manager are static, so every instance shares them. Each constructor call adds its key store's
 * thumbprints to that one shared manager rather than to a per-instance configuration.
 */
package com.vmware.srm.client.topology.impl.vmomi.hms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigurationManager;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VersionsXmlServiceImpl;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.version.internal.version12;
import com.vmware.vim.binding.hms.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

/**
 * HBR Management Service (HMS) implementation
 *
 */
public class HmsServiceImpl extends
   VersionsXmlServiceImpl<ServiceInstance, ServiceInstanceContent> implements HmsService {

   private static final String VERSIONS_PATH = "/versions/hms-supported-versions.xml";
   /**
    * Passed to the superclass as the lowest version this client accepts; VERSION below is the
    * version whose packages are loaded.
    */
   private static final Class<? extends Annotation> MIN_SUPPORTED_VERSION = version12.class;

   public static final Class<? extends Annotation> VERSION = versions.HMS_VERSION_LTS;
   public static final ManagedObjectReference SERVICE_INSTANCE;
   public static final VmodlContextInitializer VMODL_INIT;

   static {
      // The context starts with no packages; VMODL_INIT loads the ones VERSION needs, in
      // dependency order.
      final VmodlContext context = VmodlContext.initContext(new String[0], false);
      VMODL_INIT = new VmodlContextInitializer(context, VERSION);
      // The reference has type "HmsServiceInstance" and value "service-instance", with no server
      // GUID, so it can be built before any server is contacted.
      SERVICE_INSTANCE = ClientUtils.createMoRef(
         "HmsServiceInstance", "service-instance", null);
   }

   public HmsServiceImpl(final URI server, final KeyStore store,
         final TokenProvider tokenProvider) {
      super(server,
         MANAGER.getConfiguration(), // initial http configuration
         VMODL_INIT,
         MIN_SUPPORTED_VERSION,
         tokenProvider,
         SERVICE_INSTANCE,
         "HBR Management Server",
         VERSIONS_PATH,
         MANAGER.getHttpClient() // http client
         );
      // MANAGER is static, so these thumbprints land in the configuration shared by every
      // HmsServiceImpl instance.
      MANAGER.addThumbprints(store); // add store thumb prints to http configuration
   }

   @Override
   protected String getServerGuid(final ServiceInstanceContent content) {
      return content.getSiteUuid();
   }

   @Override
   protected Promise<ServiceInstanceContent> retrieveContent(
         final ServiceInstance serviceInstance) {
      final FuturePromise<ServiceInstanceContent> result = new FuturePromise<>();
      serviceInstance.getContent(result);
      return result;
   }

   @Override
   protected Promise<Void> login(
         final ServiceInstanceContent content,
         final String locale) {
      return this.<SessionManager>createLoginStub(content.getSessionManager())
         .thenCompose(sm -> {
            final FuturePromise<UserSession> result = new FuturePromise<>();
            // The server expects an underscore-separated locale, so "en-US" is sent as "en_US"; a
            // locale without '-' passes through unchanged.
            final String adaptedLocale = locale.replace('-', '_');
            sm.login(null, null, adaptedLocale, result);
            return result;
         })
         .thenApply(unused -> {
            return null;
         });
   }

   @Override
   protected Promise<Void> logout(final ServiceInstanceContent content) {
      // Logout goes through a free stub, while login above goes through a login stub; both resolve
      // the session manager from the same content.
      return this.<SessionManager>createFreeStub(
         content.getSessionManager())
         .thenCompose(sm -> {
            final FuturePromise<Void> result = new FuturePromise<>();
            sm.logout(result);
            return result;
         });
   }

   @Override
   public HttpConfiguration getHttpConfiguration() {
      return MANAGER.getConfiguration();
   }

   /**
    * Subclasses the manager so that this outer class can reach its protected configuration field
    * and protected getHttpClient, which the constructor and getHttpConfiguration use.
    */
   private static final class HmsHttpConfigurationManager
   extends HttpConfigurationManager {

      private HttpConfiguration getConfiguration() {
         return _httpConfiguration;
      }

      @Override
      protected CloseableHttpAsyncClient getHttpClient() {
         return super.getHttpClient();
      }


   }

   /**
    * Declared after the static block, so it is still null while that block runs; only constructors
    * and getHttpConfiguration use it, and they run after class initialization.
    */
   private static final HmsHttpConfigurationManager MANAGER =
      new HmsHttpConfigurationManager();

}
