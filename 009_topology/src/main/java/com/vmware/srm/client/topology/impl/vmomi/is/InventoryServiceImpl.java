package com.vmware.srm.client.topology.impl.vmomi.is;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.is.InventoryService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.FixedVersionServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigManagerUtils;
import com.vmware.vim.binding.dataservice.Service;
import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.authentication.SessionManager;
import com.vmware.vim.binding.dataservice.fault.NotAuthenticatedFault;
import com.vmware.vim.binding.dataservice.version.internal.version3;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inventory Service implementation
 *
 */
public class InventoryServiceImpl extends
   FixedVersionServiceImpl<Service, ServiceInformation> implements InventoryService {
   private static final Logger LOGGER = LoggerFactory.getLogger(InventoryServiceImpl.class);

   public static final Class<? extends Annotation> VERSION = version3.class;
   public static final ManagedObjectReference SERVICE_INSTANCE;
   public static final ManagedObjectReference SESSION_MANAGER;
   public static final VmodlContextInitializer VMODL_INIT;

   static {
      final VmodlContext context = VmodlContext.initContext(new String[0], false);
      VMODL_INIT = new VmodlContextInitializer(context, VERSION);
      SERVICE_INSTANCE = ClientUtils.createMoRef(
         "InventoryService", "service", null);
      // A fixed reference is used because retrieveContent yields no content to take the session
      // manager from.
      SESSION_MANAGER = ClientUtils.createMoRef("InventoryServiceSessionManager", "sessionManager", null);
   }

   public InventoryServiceImpl(final URI server, final KeyStore store,
      final TokenProvider tokenProvider) {
      super(server,
         HttpConfigManagerUtils.COMMON_MANAGER.getConfiguration(), // initial http configuration
         VMODL_INIT,
         tokenProvider,
         SERVICE_INSTANCE,
         "Inventory Service",
         VERSION);
      // COMMON_MANAGER is shared, so thumbprints from every store passed in build up in the same
      // configuration.
      HttpConfigManagerUtils.COMMON_MANAGER.addThumbprints(store); // add store thumb prints to http configuration
   }

   /**
    * Reads the 'instanceUuid' in 'ServiceInformation'
    */
   @Override
   protected String getServerGuid(
         final ServiceInformation content) {
      // retrieveContent always resolves with null content, so this returns null unless a subclass
      // changes that.
      if (content == null) {
         return null;
      }

      return content.getInstanceUuid();
   }

   @SuppressWarnings("unchecked")
   @Override
   protected Promise<ServiceInformation> retrieveContent(final Service serviceInstance) {
      // Inventory Service does not support retrieving service information (i.e. 'serviceInstance.getInfo()')
      // without being logged in; We are assuming we will always be logged in is that is the case;
      final SessionManager sm = (SessionManager) createStub(InventoryServiceImpl.SESSION_MANAGER);
      // The SAML login only probes the server; its outcome decides between backing off and going
      // on.
      final FuturePromise<Void> fpLogin = new FuturePromise<>();
      sm.loginBySamlToken(fpLogin);

      // materialize lets the lambda see failures as well as successes, instead of skipping it on
      // rejection.
      return fpLogin.materialize().thenCompose(result -> {
         if (!result.isSuccessful() && !(result.getError() instanceof SecurityError)) {
            // SecurityErrors can happen when session expires; the backoff logic will take care of
            // these scenarios, hence not relevant;
            if (shouldDoBackOff(result.getError())) {
               // A rejected promise triggers backoff which in turn will retry the query operation
               return Promises.reject(result.getError());
            } else {
               // log unexpected faults but don't do anything about them and
               // return normally;
               LOGGER.warn("Unexpected fault:", result.getError());
            }
         }

         // The call to SessionManager::loginBySamlToken should fail and we should get a
         // SecurityError; if that doesn't happen, thats unexpected from the server but we'll ignore
         // it and move along
         if (result.isSuccessful()) {
            LOGGER.warn("SessionManager::loginBySamlToken should have failed but didn't.");
         }
         // Every path that does not back off resolves with null, so getServerGuid receives null
         // content.
         return Promises.resolve(null);
      });
   }

   @Override
   protected Promise<Void> login(
      final ServiceInformation content,
      final String locale) {

      // The session manager comes from SESSION_MANAGER and not from the content, which is null
      // here.
      return createLoginStub(SESSION_MANAGER)
         .thenCompose(sm -> {
            final SessionManager sessionManager = (SessionManager) sm;
            final FuturePromise<Void> result = new FuturePromise<>();
            sessionManager.loginBySamlToken(result);
            return result;
         })
         .thenApply(unused -> {
            return null;
         });
   }

   @Override
   protected Promise<Void> logout(final ServiceInformation content) {
      return this.<SessionManager>createFreeStub(SESSION_MANAGER)
            .thenCompose(sm -> {
               // The Boolean that logout reports is discarded below.
               final FuturePromise<Boolean> result = new FuturePromise<>();
               sm.logout(result);
               return result;
            })
            .thenApply(result -> {
               return null;
            });
   }

   @Override
   protected boolean retryOnError(final Exception err) {
      // A NotAuthenticatedFault is retried as well as the errors the base class retries.
      return err instanceof NotAuthenticatedFault || super.retryOnError(err);
   }

}
