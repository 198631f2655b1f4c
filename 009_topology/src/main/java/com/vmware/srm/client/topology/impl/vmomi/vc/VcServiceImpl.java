/*
 * Connects to a vCenter Server through the shared versions-xml base class and supplies the
 * VC-specific parts: the root ServiceInstance reference, the versions path, how to fetch
 * ServiceInstanceContent and its instance UUID, and token login and logout through its
 * SessionManager. The static block builds one VMODL context, and one static HTTP configuration
 * manager is created; every instance shares both. Each constructor adds its key store's
 * thumbprints to that shared manager. Each instance creates its updates manager lazily and tears
 * it down in dispose, after which getUpdatesManager throws.
 */
package com.vmware.srm.client.topology.impl.vmomi.vc;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.updates.UpdatesManager;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.updates.UpdatesManagerImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigurationManager;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VersionsXmlServiceImpl;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.version.internal.version11;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing the implementation for {@link VcService} interface.
*/
public class VcServiceImpl extends VersionsXmlServiceImpl<ServiceInstance, ServiceInstanceContent>
        implements VcService {
   /**
    * Path of the VC service-versions document, handed to the base class together with the server
    * URI.
    */
   private static final String VERSIONS_PATH = "/sdk/vimServiceVersions.xml";

   /**
    * Subclass that only widens access. It lets the enclosing class read the protected
    * configuration field and call the protected getHttpClient, which that class could not reach
    * directly from another package.
    */
   private static final class VcHttpConfigurationManager extends HttpConfigurationManager {
      /**
       * Get the configuration without exposing the protected field.
       * @return the configuration of this manager
       */
      private HttpConfiguration getConfiguration() {
         return _httpConfiguration;
      }

      /**
       * Get the http client without exposing the protected method.
       * @return the http client
       */
      @Override
      protected CloseableHttpAsyncClient getHttpClient() {
         return super.getHttpClient();
      }
   }

   /** Minimum supported vim version */
   private static final Class<? extends Annotation> MIN_SUPPORTED_VERSION = version11.class;
   /** Default external version */
   public static final Class<? extends Annotation> VERSION = versions.VIM_VERSION_LTS;
   /**
    * Reference to the root ServiceInstance object, built in the static block and passed to the
    * base class as the entry point for each connection.
    */
   public static final ManagedObjectReference SERVICE_INSTANCE;
   /**
    * Shared VMODL context initializer. Version lookups elsewhere also read it, and they wait for
    * it to complete before using its version map.
    */
   public static final VmodlContextInitializer VMODL_INIT;

   /**
    * One manager serves all instances, so every VC connection uses the same HTTP configuration and
    * client, and thumbprints from every constructed instance accumulate here.
    */
   private static final VcHttpConfigurationManager MANAGER = new VcHttpConfigurationManager();

   /**
    * Holds the lazily created updates manager. It is null until first requested and null again
    * after dispose.
    */
   private final AtomicReference<UpdatesManagerImpl> _updatesManager
           = new AtomicReference<UpdatesManagerImpl>();
   /**
    * Set to true by the first dispose call. Later calls see true and return early.
    */
   private final AtomicBoolean _disposed = new AtomicBoolean(false);
   private static final Logger LOGGER = LoggerFactory.getLogger(VcServiceImpl.class);

   static {
      // The context and its initializer are created once, when the class loads, and tied to the
      // default external version VERSION.
      VmodlContext context = VmodlContext.initContext(new String[] { }, false);
      VMODL_INIT = new VmodlContextInitializer(context, VERSION);

      SERVICE_INSTANCE = ClientUtils.createMoRef("ServiceInstance", "ServiceInstance", null);
   }

   /**
    * Creates new VcService implementation
    *  @param server VC server Url
    * @param store trusted certificates store
    * @param tokenProvider token provider
    */
   public VcServiceImpl(
           final URI server,
           final KeyStore store,
           final TokenProvider tokenProvider) {
      super(server, MANAGER.getConfiguration(), VMODL_INIT,
              MIN_SUPPORTED_VERSION, tokenProvider, SERVICE_INSTANCE,
              "vCenter Server", VERSIONS_PATH, MANAGER.getHttpClient());
      // Runs after the base constructor, so the thumbprints reach the shared manager after its
      // configuration and client have already been handed to the base class.
      MANAGER.addThumbprints(store);
   }

   @Override
   protected String getServerGuid(ServiceInstanceContent content) {
      // The vCenter instance UUID serves as the server GUID.
      return content.getAbout().getInstanceUuid();
   }

   @Override
   protected Promise<ServiceInstanceContent> retrieveContent(ServiceInstance serviceInstance) {
      final FuturePromise<ServiceInstanceContent> result = new FuturePromise<>();
      // The asynchronous call completes the future promise, which is returned at once for the
      // caller to chain on.
      serviceInstance.retrieveContent(result);

      return result;
   }

   @Override
   protected Promise<Void> login(ServiceInstanceContent content, String locale) {
      // Gets a session manager stub, then logs in by token with the given locale. The returned
      // UserSession is dropped, so the result only signals completion or failure.
      return this.<SessionManager>createLoginStub(content.getSessionManager()).thenCompose(sm -> {
         final FuturePromise<UserSession> result = new FuturePromise<>();
         sm.loginByToken(locale, result);

         return result;
      }).thenApply(unused -> null);
   }

   @Override
   protected Promise<Void> logout(ServiceInstanceContent content) {
      // Uses a free stub rather than the login stub, and completes when the logout call finishes.
      return this.<SessionManager>createFreeStub(content.getSessionManager()).thenCompose(sm -> {
         final FuturePromise<Void> result = new FuturePromise<>();
         sm.logout(result);

         return result;
      });
   }

   @Override
   public UpdatesManager getUpdatesManager() {
      // A new manager is built on every call, but it is only stored while the slot is still null,
      // so the first stored manager is reused afterwards.
      if (_updatesManager.compareAndSet(null, new UpdatesManagerImpl(this, 100, 20))) {
         LOGGER.info("Created UpdatesManager for VC server {}.", getServerUrl());
      }

      // Checked after creation, so a call that overlaps dispose still disposes any manager it just
      // installed and then throws instead of returning it.
      if (_disposed.get()) {
         UpdatesManagerImpl mngr = _updatesManager.get();
         if (mngr != null) {
            mngr.dispose();
            _updatesManager.set(null);
         }
         throw new IllegalStateException(
                 "VcService for server " + getServerUrl() + " already disposed.");
      } else {
         return _updatesManager.get();
      }
   }

   @Override
   public void dispose() {
      // getAndSet lets the teardown run only once, even with concurrent callers.
      if (_disposed.getAndSet(true)) {
         LOGGER.info("VcService for server {} already disposed. Ignoring dispose request.",
                 getServerUrl());
         return;
      }

      // The base class is disposed first. Then the updates manager is disposed and cleared, so a
      // later getUpdatesManager cannot return it.
      super.dispose();

      UpdatesManagerImpl mngr = _updatesManager.get();
      if (mngr != null) {
         mngr.dispose();
         _updatesManager.set(null);
      }
   }
}
