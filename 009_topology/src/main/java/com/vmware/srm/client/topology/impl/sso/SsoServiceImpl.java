package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.FixedVersionServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.HttpConfigManagerUtils;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

import org.apache.commons.lang.StringUtils;

/**
 * Connects to the SSO admin service of a PSC using a fixed VMODL version. With a token provider,
 * every stub is signed with the provider's token; without one only anonymous calls (content,
 * clock tolerance, issuer certificates) work.
 */
public class SsoServiceImpl extends FixedVersionServiceImpl<ServiceInstance, ServiceContent> {

   public static final Class<? extends Annotation> VERSION = version1.class;
   public static final VmodlContextInitializer VMODL_INIT =
         new VmodlContextInitializer(VmodlContext.initContext(new String[0], false), VERSION);
   public static final ManagedObjectReference SERVICE_INSTANCE =
         ClientUtils.createMoRef("SsoAdminServiceInstance", "ServiceInstance", null);

   private final TokenProvider _tokenProvider;

   public SsoServiceImpl(URI server, String thumbprint, KeyStore store, TokenProvider tokenProvider) {
      super(server,
            HttpConfigManagerUtils.COMMON_MANAGER.getConfiguration(),
            VMODL_INIT, null, SERVICE_INSTANCE,
            "SSO Admin Service", VERSION);
      if (!StringUtils.isEmpty(thumbprint)) {
         HttpConfigManagerUtils.COMMON_MANAGER.addThumbprint(thumbprint);
      }
      if (store != null) {
         HttpConfigManagerUtils.COMMON_MANAGER.addThumbprints(store);
      }
      _tokenProvider = tokenProvider;
   }

   /**
    * Blocks until the provider has signed the stub; a provider without a token makes this throw.
    */
   @Override
   public <T extends ManagedObject> T createStub(ManagedObjectReference moRef) {
      T stub = super.createStub(moRef);
      return _tokenProvider == null ? stub : SyncUtils.getSync(_tokenProvider.createLoginStub(stub));
   }

   @Override
   protected String getServerGuid(ServiceContent content) {
      return null;
   }

   @Override
   protected Promise<ServiceContent> retrieveContent(ServiceInstance serviceInstance) {
      FuturePromise<ServiceContent> result = new FuturePromise<>();
      serviceInstance.retrieveServiceContent(result);
      return result;
   }

   @Override
   protected Promise<Void> login(ServiceContent content, String locale) {
      // Calls are signed one by one, there is no session to log in.
      return Promises.reject(new UnsupportedOperationException());
   }

   @Override
   protected Promise<Void> logout(ServiceContent content) {
      return Promises.resolve(null);
   }
}
