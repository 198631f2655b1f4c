/*
 * Client for a server whose protocol version the base class picks from a versions XML file at
 * versionsXmlPath, with version12 as the lowest accepted. Login creates a login stub for the
 * session manager and calls loginByToken with the locale. Logout uses a free stub for the same
 * session manager. A single UpdatesManagerImpl is created lazily and torn down on dispose. An
 * AtomicBoolean guards disposal so cleanup runs once. All instances share one static
 * SrmHttpConfigurationManager, which supplies both the HTTP configuration and the async HTTP
 * client to the base class.
 */
package com.vmware.srm.client.topology.impl.vmomi.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.client.vmomi.updates.UpdatesManager;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.updates.UpdatesManagerImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigurationManager;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VersionsXmlServiceImpl;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.dr.UserSession;
import com.vmware.vim.binding.dr.version.internal.version12;
import com.vmware.vim.binding.dr.version.internal.versions;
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
 * The implementation of {@link SrmService}.<br>
 */
public class SrmServiceImpl extends
      VersionsXmlServiceImpl<ServiceInstance, ServiceInstanceContent>
      implements
         SrmService {
   /**
    * Exposes the HTTP configuration and the HTTP client of the
    * HttpConfigurationManager to this service.
    */
   private static final class SrmHttpConfigurationManager
         extends
         HttpConfigurationManager {
      /**
       * Private, yet still callable from the enclosing class. It gives access to the configuration
       * field that the base manager keeps protected.
       */
      private HttpConfiguration getConfiguration() {
         return super._httpConfiguration;
      }

      /**
       * Redeclaring the method here places it in this package, which lets the constructor call
       * MANAGER.getHttpClient().
       */
      @Override
      protected CloseableHttpAsyncClient getHttpClient() {
         return super.getHttpClient();
      }

   }

   /**
    * Lowest version the server may offer. It is passed to the base class together with
    * versionsXmlPath.
    */
   private static final Class<? extends Annotation> MIN_SUPPORTED_VERSION =
         version12.class;
   /**
    * Version used to set up the VMODL context below.
    */
   public static final Class<? extends Annotation> VERSION =
         versions.DR_VERSION_LTS;
   public static final VmodlContextInitializer VMODL_INIT =
         new VmodlContextInitializer(
                                     VmodlContext.initContext(new String[0]),
                                     VERSION);
   public static final ManagedObjectReference SERVICE_INSTANCE =
         ClientUtils
               .createMoRef(
                            "DrServiceInstance",
                            "DrServiceInstance",
                            null);
   /**
    * A single static instance. Every constructor adds its thumbprints here, so they build up
    * across all SrmServiceImpl objects.
    */
   private static final SrmHttpConfigurationManager MANAGER =
         new SrmHttpConfigurationManager();
   /**
    * Null until the first getUpdatesManager call, and set back to null on dispose.
    */
   private final AtomicReference<UpdatesManagerImpl> _updatesManager = new AtomicReference<>();
   /**
    * Changes to true once and never reverts.
    */
   private final AtomicBoolean _disposed = new AtomicBoolean(false);
   private static final Logger LOGGER =
         LoggerFactory.getLogger(SrmServiceImpl.class);

   /**
    * Constructs a new instance.
    *
    * @param server
    *           the server to connect to.
    * @param store
    *           the key store to use to store trusted certificates.
    * @param tokenProvider
    *           the token provider for the SRM stubs.
    * @param versionsXmlPath
    *           the path to versions.XML on the server, used together with
    *           <code>MIN_SUPPORTED_VERSION</code> to pick the version.
    */
   public SrmServiceImpl(URI server, KeyStore store,
                            TokenProvider tokenProvider, String versionsXmlPath) {
      super(server,
            MANAGER.getConfiguration(),
            VMODL_INIT,
            MIN_SUPPORTED_VERSION,
            tokenProvider,
            SERVICE_INSTANCE,
            "Site Recovery Manager Server",
            versionsXmlPath,
            MANAGER.getHttpClient());
      // Runs after super, so the certificates reach the same MANAGER whose client the base class
      // already holds.
      MANAGER.addThumbprints(store);
   }

   @Override
   protected String getServerGuid(ServiceInstanceContent content) {
      // The site UUID serves as this server's GUID.
      return content.getSiteUuid();
   }

   @Override
   protected Promise<ServiceInstanceContent> retrieveContent(
                                                             ServiceInstance serviceInstance) {
      FuturePromise<ServiceInstanceContent> result = new FuturePromise<>();
      serviceInstance.retrieveContent(result);
      return result;
   }

   @Override
   protected Promise<Void> login(ServiceInstanceContent content,
                                 String locale) {
      // The session manager reference comes from the retrieved content. The UserSession returned
      // by loginByToken is thrown away by mapping it to null.
      return this.<SessionManager>createLoginStub(content.getSessionManager())
            .thenCompose(
                         sm -> {
                            FuturePromise<UserSession> result =
                                  new FuturePromise<>();
                            sm.loginByToken(locale, result);
                            return result;
                         })
            .thenApply(
                       unused -> {
                          return null;
                       });
   }

   @Override
   protected Promise<Void> logout(ServiceInstanceContent content) {
      // Uses a free stub rather than a login stub. The promise completes when the server finishes
      // logout.
      return this.<SessionManager>createFreeStub(content.getSessionManager())
            .thenCompose(
                         sm -> {
                            FuturePromise<Void> result = new FuturePromise<>();
                            sm.logout(result);
                            return result;
                         });
   }

   /**
    * An UpdatesManagerImpl(this, 100, 20) is built on every call. Only the first compareAndSet
    * installs one; later calls drop theirs unused.
    */
   @Override
   public UpdatesManager getUpdatesManager() {
      // The use of AtomicReference is to ensure "single Thread writes" if this
      // method is accessed from multiple Threads; only the first successful
      // compareAndSet installs its UpdatesManagerImpl.
      if (_updatesManager.compareAndSet(null,
                                        new UpdatesManagerImpl(this, 100, 20))) {
         LOGGER.info("Created UpdatesManager for server {}.", getServerUrl());
      }
      // The check comes after the install, so a call that races with dispose removes and disposes
      // the manager it installed before throwing.
      if (_disposed.get()) {
         UpdatesManagerImpl mngr = _updatesManager.get();
         if (mngr != null) {
            mngr.dispose();
            _updatesManager.set(null);
         }
         throw new IllegalStateException("SrmService for server "
               + getServerUrl() + " already disposed.");
      }
      return _updatesManager.get();
   }

   @Override
   public void dispose() {
      // getAndSet lets only the first call through; any later call just logs and returns.
      if (_disposed.getAndSet(true)) {
         LOGGER.info("SrmService for server {} already disposed. "
                     + "Ignoring dispose request.", getServerUrl());
         return;
      }
      // The base class is disposed before the updates manager.
      super.dispose();
      UpdatesManagerImpl mngr = _updatesManager.get();
      if (mngr != null) {
         mngr.dispose();
         _updatesManager.set(null);
      }
   }

   @Override
   public HttpConfiguration getHttpConfiguration() {
      // Every instance gets the same configuration from the shared MANAGER.
      return MANAGER.getConfiguration();
   }
}
