package com.vmware.srm.client.infrastructure.websso;

import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoServiceImpl;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.RelyingParty;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Registers a service provider as relying party of an SSO, replacing a registration of the same
 * name; the admin calls are made with the token of the given provider.
 */
public class SpConfigUpdater {

   private final LsppService _sso;
   private final TokenProvider _tokenProvider;
   private SsoServiceImpl _service;

   public SpConfigUpdater(LsppService sso, TokenProvider tokenProvider) {
      _sso = sso;
      _tokenProvider = tokenProvider;
   }

   /** Blocks until the SSO has the registration. */
   public void update(SPConfiguration config) throws GeneralSecurityException, IOException {
      if (_service == null) {
         LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_sso);
         _service = new SsoServiceImpl(adminEp.url, null,
               CertificateUtils.createTrustStore(adminEp.getCertificates()), _tokenProvider);
      }
      RelyingParty party = new RelyingParty();
      party.setName(config.getEntityId());
      party.setLoginUrl(config.getLoginUrl());
      party.setLogoutUrl(config.getLogoutUrl());
      party.setCertificate(
            Base64.getEncoder().encodeToString(config.getSigningCertificate().getEncoded()));
      SsoServiceImpl service = _service;
      SyncUtils.getSync(service.getContent().thenCompose(content -> {
         ConfigurationManagementService cms =
               service.createStub(content.getConfigurationManagementService());
         FuturePromise<Void> removed = new FuturePromise<>();
         cms.deleteRelyingParty(party.getName(), removed);
         // A party that was not registered yet fails the removal; it is added all the same.
         return removed.materialize().thenCompose(ignored -> {
            FuturePromise<Void> added = new FuturePromise<>();
            cms.addRelyingParty(party, added);
            return added;
         });
      }));
   }

   public void dispose() {
      if (_service != null) {
         _service.dispose();
         _service = null;
      }
   }
}
