/*
 * Stand-in servers: the SSO admin service of a site. Content, clock tolerance and the issuers'
 * (STS signing) certificates are anonymous; the other calls must be signed with a valid token.
 * Solution users are stored as objects of type USER (id, certificate, actAsUser); relying parties
 * on the configuration object.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RelyingParty;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

/**
 * Serves the site's SSO admin calls from objects kept in the site's in-memory store, where the
 * configuration and solution users are store properties. One Principals handler answers the
 * principal management, role management and principal discovery services. Every call is marked
 * session-free, and calls other than the content, clock tolerance and issuers' certificates
 * instead check the request's token against the site's STS signing certificates. The SolutionUser
 * that findSolutionUserByCertDN returns carries only its id, with no details such as the
 * certificate or description.
 */
public final class SsoAdmin {

   public static final String PATH = "/sso-adminserver/sdk/vsphere.local";
   static final String USER = "SsoAdminSolutionUser";
   private static final ManagedObjectReference CONFIG =
         new ManagedObjectReference("SsoAdminConfigurationManagementService", "configurationManagementService", null);

   private SsoAdmin() {
   }

   static void build(Site site) {
      Store store = site.store();
      X509Certificate signer = Sts.build(site);
      store.add(CONFIG.getType(), CONFIG.getValue(), null, "clockTolerance", Sts.CLOCK_TOLERANCE,
            "issuersCertificates", new String[] {Sts.base64(signer)});
      ServiceContent content = new ServiceContent();
      content.setConfigurationManagementService(CONFIG);
      content.setPrincipalManagementService(store.add("SsoAdminPrincipalManagementService",
            "principalManagementService", null));
      content.setRoleManagementService(store.add("SsoAdminRoleManagementService", "roleManagementService", null));
      content.setPrincipalDiscoveryService(store.add("SsoAdminPrincipalDiscoveryService",
            "principalDiscoveryService", null));
      store.add("SsoAdminServiceInstance", "ServiceInstance", null, "content", content);
      site.addHandler(ServiceInstance.class, new Instance());
      site.addHandler(ConfigurationManagementService.class, new Configuration());
      Principals principals = new Principals();
      site.addHandler(PrincipalManagementService.class, principals);
      site.addHandler(RoleManagementService.class, principals);
      site.addHandler(PrincipalDiscoveryService.class, principals);
   }

   /** The base64 signing certificates of the site's STS. */
   static String[] signers(Site site) {
      return (String[]) site.store().get(CONFIG, "issuersCertificates");
   }

   /** The solution user whose certificate this is, or null. */
   static com.vmware.vim.sso.PrincipalId solutionUser(Site site, X509Certificate cert) throws GeneralSecurityException {
      for (ManagedObjectReference ref : users(site)) {
         byte[] registered = Base64.getDecoder().decode((String) site.store().get(ref, "certificate"));
         if (Arrays.equals(registered, cert.getEncoded())) {
            PrincipalId id = (PrincipalId) site.store().get(ref, "id");
            return new com.vmware.vim.sso.PrincipalId(id.getName(), id.getDomain());
         }
      }
      return null;
   }

   /** Whether the principal is a solution user granted the ActAsUser role. */
   static boolean mayActAs(Site site, com.vmware.vim.sso.PrincipalId principal) {
      ManagedObjectReference ref = new ManagedObjectReference(USER, principal.getName(), null);
      return site.store().exists(ref) && Boolean.TRUE.equals(site.store().get(ref, "actAsUser"));
   }

   private static ManagedObjectReference[] users(Site site) {
      return site.store().refs().stream().filter(r -> r.getType().equals(USER)).toArray(ManagedObjectReference[]::new);
   }

   public static final class Instance {
      @SessionFree
      public ServiceContent retrieveServiceContent(Call call) {
         return (ServiceContent) call.store().get(call.self(), "content");
      }
   }

   public static final class Configuration {
      @SessionFree
      public Long getClockTolerance(Call call) {
         return (Long) call.store().get(call.self(), "clockTolerance");
      }

      @SessionFree
      public String[] getIssuersCertificates(Call call) {
         return signers(call.site());
      }

      @SessionFree
      public void addRelyingParty(Call call, RelyingParty party) {
         Sts.check(call, call.site());
         deleteRelyingParty(call, party.getName());
         call.store().append(call.self(), "relyingParty", party);
      }

      @SessionFree
      public void deleteRelyingParty(Call call, String name) {
         Sts.check(call, call.site());
         Object[] parties = (Object[]) call.store().get(call.self(), "relyingParty");
         for (Object party : parties == null ? new Object[0] : parties) {
            if (((RelyingParty) party).getName().equals(name)) {
               call.store().removeFrom(call.self(), "relyingParty", party);
            }
         }
      }
   }

   public static final class Principals {
      @SessionFree
      public PrincipalId createLocalSolutionUser(Call call, String name, SolutionDetails details) {
         Sts.check(call, call.site());
         ManagedObjectReference ref = new ManagedObjectReference(USER, name, null);
         if (call.store().exists(ref)) {
            throw new InvalidArgument("userName");
         }
         PrincipalId id = new PrincipalId();
         id.setName(name);
         id.setDomain(com.vmware.vim.sso.PrincipalId.parse(call.site().user()).getDomain());
         call.store().add(USER, name, null, "id", id, "certificate", details.getCertificate(),
               "description", details.getDescription());
         return id;
      }

      @SessionFree
      public void deleteLocalPrincipal(Call call, String name) {
         Sts.check(call, call.site());
         call.store().remove(user(call, name));
      }

      @SessionFree
      public Boolean grantWSTrustRole(Call call, PrincipalId principal, String role) {
         Sts.check(call, call.site());
         if (!RoleManagementService.WSTrustRole.ActAsUser.name().equals(role)) {
            throw new InvalidArgument("role");
         }
         call.store().set(user(call, principal.getName()), "actAsUser", true);
         return true;
      }

      @SessionFree
      public SolutionUser findSolutionUserByCertDN(Call call, String dn) throws GeneralSecurityException {
         Sts.check(call, call.site());
         for (ManagedObjectReference ref : users(call.site())) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                  new ByteArrayInputStream(Base64.getDecoder().decode((String) call.store().get(ref, "certificate"))));
            if (cert.getSubjectX500Principal().getName().equals(dn)) {
               SolutionUser user = new SolutionUser();
               user.setId((PrincipalId) call.store().get(ref, "id"));
               return user;
            }
         }
         return null;
      }

      private static ManagedObjectReference user(Call call, String name) {
         ManagedObjectReference ref = new ManagedObjectReference(USER, name, null);
         if (!call.store().exists(ref)) {
            throw new InvalidArgument("principal");
         }
         return ref;
      }
   }
}
