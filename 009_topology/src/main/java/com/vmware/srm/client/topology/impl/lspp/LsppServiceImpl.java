/*
 * Lookup Service client pinned to one VMODL version, built on FixedVersionServiceImpl. Its
 * overrides fetch the service content, reject login and make logout a no-op. The static block
 * creates the VMODL context initializer and service-instance reference that all instances share.
 * The version constructor adds the given thumbprint and key-store entries to the shared
 * COMMON_MANAGER, so trust added by one instance stays in place for later ones.
 */
package com.vmware.srm.client.topology.impl.lspp;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.FixedVersionServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigManagerUtils;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.internal.version2;
import com.vmware.vim.binding.lookup.version.internal.version4_0;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

import org.apache.commons.lang.StringUtils;

/**
 * This class connects to LSPP of a (Cloud) PSC instance using a fixed VMODL version.
 * Password authentication is not supported.
 */
public class LsppServiceImpl extends FixedVersionServiceImpl<ServiceInstance, ServiceContent> {

   /**
    * Ties each supported version to the binding annotation class passed to the base class.
    */
   public enum VmodlVersion {
      v2(version2.class),
      v4_0(version4_0.class);

      public final Class<? extends Annotation> version;

      VmodlVersion(Class<? extends Annotation> version) {
         this.version = version;
      }
   }

   public final static ManagedObjectReference SERVICE_INSTANCE;
   public final static VmodlContextInitializer VMODL_INIT;
   static {
      // The context is built from an empty package list, and the initializer is tied to the v4_0
      // version class.
      final VmodlContext context = VmodlContext.initContext(new String[] {}, false);
      VMODL_INIT = new VmodlContextInitializer(context, VmodlVersion.v4_0.version) ;
      // The managed object reference of type LookupServiceInstance with value ServiceInstance is
      // the entry point for retrieving content.
      SERVICE_INSTANCE = ClientUtils.createMoRef("LookupServiceInstance", "ServiceInstance", null);
   }

   public static LsppServiceImpl create(URI server, String thumbprint, KeyStore store, VmodlVersion version) {
      return new LsppServiceImpl(server, thumbprint, store, version);
   }

   public static LsppServiceImpl create(URI server, String thumbprint, VmodlVersion version) {
      return create(server, thumbprint, null, version);
   }

   /**
    * SSL with certificates + version
    */
   LsppServiceImpl(URI server, String thumbprint, KeyStore store, VmodlVersion vmodl) {
      // Uses the common manager's configuration, so the thumbprints registered below apply to this
      // connection.
      super(server,
            HttpConfigManagerUtils.COMMON_MANAGER.getConfiguration(),
            VMODL_INIT, null, SERVICE_INSTANCE,
            "Lookup Service", vmodl.version);
      _version = vmodl.version;
      // A null or empty thumbprint adds nothing.
      if (!StringUtils.isEmpty(thumbprint)) {
         HttpConfigManagerUtils.COMMON_MANAGER.addThumbprint(thumbprint);
      }
      if (store != null) {
         HttpConfigManagerUtils.COMMON_MANAGER.addThumbprints(store);
      }
   }

   /**
    * SSL with custom ThumbprintVerifier
    */
   public LsppServiceImpl(URI server, ThumbprintVerifier verifier, KeyStore store) {
      // Trust comes from the given verifier and store, and the version is always v2.
      super(server, ClientUtils.createHttpConfig(null, verifier, store),
            VMODL_INIT, null, SERVICE_INSTANCE,
            "Lookup Service", version2.class);
      _version = version2.class;
   }

   @Override
   protected String getServerGuid(ServiceContent content) {
      // Returning null means the base class gets no server GUID from this service's content.
      return null;
   }

   @Override
   protected Promise<ServiceContent> retrieveContent(ServiceInstance serviceInstance) {
      // Adapts the callback-style retrieveServiceContent call into a Promise.
      final FuturePromise<ServiceContent> result = new FuturePromise<>();
      serviceInstance.retrieveServiceContent(result);
      return result;
   }

   @Override
   protected Promise<Void> login(ServiceContent content, String locale) {
      // Login is not supported.
      return Promises.reject(new UnsupportedOperationException());
   }

   @Override
   protected Promise<Void> logout(ServiceContent content) {
      // There is no session to end, so logout resolves at once.
      return Promises.resolve(null);
   }

   /**
    * Records the version class so QueryV2 and QueryV4 can check they got a matching connection.
    */
   private final Class<? extends Annotation> _version;

   Class<? extends Annotation> getVmodlVersionClass() {
      return _version;
   }

}
