/*
 * Fetches one data object, of type ConsentConfigurationData, from a fixed-version service at the
 * given server URI. The base class drives the session. Its hooks here are: content retrieval
 * through a stub wrapped by the token provider, a login that always rejects, a logout with no
 * effect, and a server GUID that is always null. Trusted certificates go into the same shared
 * COMMON_MANAGER that supplies the HTTP configuration.
 */
package com.vmware.srm.client.topology.impl.vmomi.ph;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.ph.PhService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.FixedVersionServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigManagerUtils;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.service.ConsentConfigurationService;
import com.vmware.vim.binding.phonehome.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

/**
 * The implementation of {@link PhService}.<br>
 */
public class PhServiceImpl extends
      FixedVersionServiceImpl<ConsentConfigurationService, ConsentConfigurationData>
      implements
         PhService {

   /**
    * Fixed protocol version. The same class is given to both VMODL_INIT and the base constructor,
    * so the two stay in step.
    */
   public static final Class<? extends Annotation> VERSION = version1.class;
   /**
    * Built once when the class loads and shared by every instance.
    */
   public static final VmodlContextInitializer VMODL_INIT =
         new VmodlContextInitializer(
                                     VmodlContext.initContext(new String[0],
                                                              false),
                                     VERSION);
   /**
    * Reference to the root object. The base class is handed this reference, and retrieveContent
    * later receives a stub for it.
    */
   public static final ManagedObjectReference SERVICE_INSTANCE =
         ClientUtils.createMoRef("PhonehomeServiceConsentConfigurationService",
                                 "ccService",
                                 null);
   /**
    * Kept here rather than given to the base class. It is used only in retrieveContent.
    */
   private final TokenProvider _tokenProvider;

   /**
    * Constructs a new instance.
    *
    * @param server
    *           the server to connect to.
    * @param store
    *           the key store to use to store trusted certificates.
    * @param tokenProvider
    *           the token provider for the PhConfig service.
    */
   public PhServiceImpl(URI server, KeyStore store,
                           TokenProvider tokenProvider) {
      // The token provider argument to the base class is null. Token handling is done by
      // _tokenProvider inside retrieveContent instead.
      super(server,
            HttpConfigManagerUtils.COMMON_MANAGER.getConfiguration(),
            VMODL_INIT,
            null,
            SERVICE_INSTANCE,
            "PhoneHome Service",
            VERSION);
      // The certificates from store are added to the shared COMMON_MANAGER, so every service using
      // that manager sees them.
      HttpConfigManagerUtils.COMMON_MANAGER.addThumbprints(store);
      _tokenProvider = tokenProvider;
   }

   @Override
   protected String getServerGuid(ConsentConfigurationData content) {
      // No GUID is taken from the content; the value is always null.
      return null;
   }

   @Override
   protected Promise<ConsentConfigurationData> retrieveContent(
                                                               ConsentConfigurationService serviceInstance) {
      // The root stub is first wrapped by the token provider's login stub, and get is called on
      // the wrapped stub. The returned promise completes when get fills the FuturePromise.
      return _tokenProvider.createLoginStub(serviceInstance)
            .thenCompose(
                         si -> {
                            FuturePromise<ConsentConfigurationData> result =
                                  new FuturePromise<>();
                            si.get(result);
                            return result;
                         });
   }

   @Override
   protected Promise<Void> login(ConsentConfigurationData content,
                                 String locale) {
      // Always fails with UnsupportedOperationException, because no session login exists for this
      // service.
      return Promises.reject(new UnsupportedOperationException());
   }

   @Override
   protected Promise<Void> logout(ConsentConfigurationData content) {
      // There is no session to close, so this resolves at once.
      return Promises.resolve(null);
   }
}
