/*
 * Stand-in servers: the SRM of a site as its internal (dr) API sees it: service instance, session
 * manager (login by token, remote site login) and site manager. pair() adds the remote site made
 * from the paired site's own objects: its lookup service, VC, SRM and STS signing certificates.
 */
package standin;

import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;

import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.dr.UserSession;
import com.vmware.vim.binding.dr.fault.AlreadyLoggedInFault;
import com.vmware.vim.binding.dr.site.ConnectionSpec;
import com.vmware.vim.binding.dr.site.EndpointSslInfo;
import com.vmware.vim.binding.dr.site.ServiceSslInfo;
import com.vmware.vim.binding.dr.site.SiteInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class Srm {

   public static final String PATH = "/vcdr/vmomi/sdk";
   static final ManagedObjectReference INSTANCE =
         new ManagedObjectReference("DrServiceInstance", "DrServiceInstance", null);
   private static final String REMOTE_SITE = "DrSiteRemoteSite";
   /** The session attribute of the remote sites the session logged in to. */
   static final String REMOTE_SITES = "remoteSites";

   private Srm() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setSiteUuid(guid);
      content.setSiteName("Site-" + site.name());
      content.setSessionManager(store.add("DrSessionManager", "DrSessionManager", guid));
      // the site's one collector, addressed as this server's
      content.setPropertyCollector(
            new ManagedObjectReference(PropertyCollectorHandler.COLLECTOR_TYPE, World.PROPERTY_COLLECTOR, guid));
      content.setSiteManager(store.add("DrSiteSiteManager", "DrSiteManager", guid, "remoteSiteList",
            new ManagedObjectReference[0]));
      store.add(INSTANCE.getType(), INSTANCE.getValue(), guid, "content", content, "serverClock", Vc.clock());
      site.addHandler(ServiceInstance.class, new Instance());
      site.addHandler(SessionManager.class, new Sessions());
      SrmSites.build(site);
      SrmStorage.build(site);
      SrmReplication.build(site);
      SrmRecovery.build(site);
      SrmImpex.build(site);
      SrmExt.build(site);
   }

   static ServiceInstanceContent content(Site site) {
      return (ServiceInstanceContent) site.store().get(INSTANCE, "content");
   }

   /** Adds the other (started) site as the remote site of the site's SRM. */
   static void pair(Site site, Site other) {
      String vcUrl = Lookup.url(other, World.VC, "com.vmware.vim");
      URI srmUrl = URI.create(Lookup.url(other, World.SRM, "com.vmware.dr.vcDr"));
      EndpointSslInfo vc = new EndpointSslInfo();
      vc.protocol = "vmomi";
      vc.type = "com.vmware.vim";
      vc.url = vcUrl;
      ServiceSslInfo sslInfo = new ServiceSslInfo();
      sslInfo.endpointSslInfo = new EndpointSslInfo[] {vc};
      ConnectionSpec spec = new ConnectionSpec();
      URI lookup = other.url(Lookup.PATH);
      spec.setAddress(lookup.getHost());
      spec.setPort(lookup.getPort());
      spec.setThumbprint(Sts.thumbprint(Sts.tlsCertificate()));
      spec.setVcInstanceId(Vc.content(other).getAbout().getInstanceUuid());
      spec.sslInfo = new ServiceSslInfo[] {sslInfo};
      SiteInfo info = new SiteInfo();
      info.setVcName(Vc.name(other));
      Store store = site.store();
      ServiceInstanceContent remote = content(other);
      // Connected is always set to true here and is never changed afterwards, while a real SRM
      // reports false for a remote site it cannot reach.
      ManagedObjectReference ref = store.create(REMOTE_SITE, "DrRemoteSite", site.guid(World.SRM),
            "connectionSpec", spec, "reconfigureConnectionNeeded", false, "host", srmUrl.getHost(),
            "port", srmUrl.getPort(), "uuid", remote.getSiteUuid(), "serviceTypeId", "com.vmware.dr.vcDr",
            "name", remote.getSiteName(), "info", info, "connected", true,
            "stsCertificates", SsoAdmin.signers(other));
      store.append(content(site).getSiteManager(), "remoteSiteList", ref);
      SrmSites.pair(site, other, ref);
      SrmStorage.pair(site, other);
      SrmReplication.pair(site, other);
      SrmRecovery.pair(site, other);
   }

   public static final class Instance {
      @SessionFree
      public ServiceInstanceContent retrieveContent(Call call) {
         return (ServiceInstanceContent) call.store().get(call.self(), "content");
      }

      public Calendar currentTime() {
         return Calendar.getInstance();
      }

      public void updateSiteName(Call call, String name) {
         SrmSites.rename(call, name);
      }
   }

   public static final class Sessions {
      @SessionFree
      public UserSession loginByToken(Call call, String locale) {
         // The locale argument is ignored in this stub, while the real server keeps it for the
         // session.
         Sts.login(call);
         return getCurrentSession(call);
      }

      public void logout(Call call) {
         call.logout();
      }

      @SessionFree
      public UserSession getCurrentSession(Call call) {
         Call.Session session = call.session();
         if (session == null) {
            return null;
         }
         UserSession result = new UserSession();
         result.setUserName(session.user);
         result.setRemoteSites((ManagedObjectReference[]) session.attributes.get(REMOTE_SITES));
         return result;
      }

      /** Adds the remote site to the session, given a token its site's STS signed. */
      public void loginRemoteSiteByToken(Call call, ManagedObjectReference remoteSite, String locale) {
         ManagedObjectReference ref = call.store().ref(remoteSite);
         if (ref == null || !REMOTE_SITE.equals(ref.getType())) {
            throw SrmExt.fault(new InvalidArgument("remoteSite"), "No remote site " + remoteSite + ".");
         }
         Sts.check(call.token(), (String[]) call.store().get(ref, "stsCertificates"));
         ManagedObjectReference[] sites = (ManagedObjectReference[]) call.session().attributes
               .getOrDefault(REMOTE_SITES, new ManagedObjectReference[0]);
         if (Arrays.asList(sites).contains(ref)) {
            throw SrmExt.fault(new AlreadyLoggedInFault(), "Already logged in to the remote site.");
         }
         sites = Arrays.copyOf(sites, sites.length + 1);
         sites[sites.length - 1] = ref;
         call.session().attributes.put(REMOTE_SITES, sites);
      }
   }
}
