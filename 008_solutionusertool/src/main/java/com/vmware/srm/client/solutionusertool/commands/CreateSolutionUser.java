/*
 * Creates a local solution user on the SSO admin service and grants it the ActAsUser WS-Trust
 * role, acting with the given SSO credentials. call() logs in through a token provider built from
 * the registration, builds a trust store from the admin endpoint's certificates, and opens an
 * admin client with that provider. It then chains two asynchronous calls, user creation and then
 * the role grant on the returned principal id, and waits on the chain. The client and the provider
 * are disposed in nested finally blocks, the client first.
 */
package com.vmware.srm.client.solutionusertool.commands;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoServiceImpl;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Command that creates a solution user.
 */
public class CreateSolutionUser implements Callable<Void> {
   /**
    * Principal name used when the caller passes a null or empty principal.
    */
   private static final String DEFAULT_PRINCIPAL = "com.vmware.dr.h5client.service";

   private final LsppService _ssoRegistration;
   private final String _ssoUsername;
   private final String _ssoPassword;
   private final String _ssoPrincipal;
   private X509Certificate _suCertificate;

   public CreateSolutionUser(LsppService ssoRegistration,
                             String ssoUsername,
                             String ssoPassword,
                             X509Certificate suCertificate,
                             String ssoPrincipal) {
      Validate.notNull(ssoRegistration, "ssoRegistration");
      Validate.notEmpty(ssoUsername, "ssoUsername");
      Validate.notEmpty(ssoPassword, "ssoPassword");
      Validate.notNull(suCertificate, "suCertificate");
      _ssoRegistration = ssoRegistration;
      _ssoUsername = ssoUsername;
      _ssoPassword = ssoPassword;
      // StringUtils.isNotEmpty treats null and "" alike, so an omitted ssoPrincipal option gives
      // DEFAULT_PRINCIPAL.
      _ssoPrincipal = StringUtils.isNotEmpty(ssoPrincipal)
            ? ssoPrincipal
            : DEFAULT_PRINCIPAL;
      _suCertificate = suCertificate;
   }

   @Override
   public Void call() throws Exception {
      RemoteTokenProvider provider = new RemoteTokenProvider(_ssoRegistration);
      try {
         // Login comes before the admin client is built, because that client is given this same
         // provider.
         provider.login(_ssoUsername, _ssoPassword);
         LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoRegistration);
         // The trust store for the admin connection is built from the certificates the
         // registration lists for the admin endpoint.
         KeyStore store = CertificateUtils.createTrustStore(adminEp.getCertificates());
         SsoServiceImpl sso = new SsoServiceImpl(adminEp.url, null, store, provider);
         try {
            // The solution details carry a fixed description and the certificate as Base64 DER
            // text from Utils.encode.
            SolutionDetails spec = new SolutionDetails("DRaaS H5 UI",
                                                       Utils.encode(_suCertificate));
            // Blocks until the service content arrives; it supplies references to both the
            // principal and the role management services.
            ServiceContent content = SyncUtils.getSync(sso.getContent());
            ManagedObjectReference pmsRef = content.getPrincipalManagementService();
            PrincipalManagementService pms =
                  sso.createStub(pmsRef);
            FuturePromise<PrincipalId> pidPromise = new FuturePromise<>();
            pms.createLocalSolutionUser(_ssoPrincipal, spec, pidPromise);
            // The grant is composed onto creation and takes the new user's principal id, so it
            // starts once that id is available.
            Promise<Boolean> result = pidPromise.thenCompose((pId) -> {
               ManagedObjectReference rmsRef = content.getRoleManagementService();
               RoleManagementService rms = sso.createStub(rmsRef);
               FuturePromise<Boolean> grantPromise = new FuturePromise<>();
               rms.grantWSTrustRole(pId,
                                    RoleManagementService.WSTrustRole.ActAsUser.name(),
                                    grantPromise);
               return grantPromise;
            });
            // Waits on the composed promise, which covers both the creation and the role grant.
            SyncUtils.getSync(result);
         } finally {
            sso.dispose();
         }
      } finally {
         // Runs after the inner finally, so the provider outlives the client given it, and it is
         // released even when login fails.
         provider.dispose();
      }
      return null;
   }
}
