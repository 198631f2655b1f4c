/*
 * Stand-in servers: the HMS (replication management server) of a site: service instance, session
 * manager (login by token or password, login to a paired server by token) and the remote site
 * manager. pair() adds the paired server made from the other site's own objects. Its replications
 * (HmsGroup: vm, name, status), listed by its replication manager, are those of the site's first two VMs.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

public final class Hms {

   public static final String PATH = "/hms/vmomi/sdk";
   static final ManagedObjectReference INSTANCE =
         new ManagedObjectReference("HmsServiceInstance", "service-instance", null);
   private static final String SERVER = "HmsRemoteHmsServer";
   private static final String SERVERS = "hmsServers";
   /** The stored type of a replication. */
   static final String GROUP = "HmsGroup";

   private Hms() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.HMS);
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setSiteUuid(guid);
      content.setSiteName("Replication-" + site.name());
      content.setSolutionUsername("hms-" + guid);
      content.setSessionManager(store.add("HmsSessionManager", "session-manager", guid));
      content.setSiteManager(store.add("HmsRemoteSiteManager", "site-manager", guid, SERVERS,
            new ManagedObjectReference[0]));
      content.setReplicationManager(store.add("HmsReplicationManager", "replication-manager", guid, "groups",
            (Supplier<Object>) () -> store.refs().stream().filter(ref -> ref.getType().equals(GROUP))
                  .toArray(ManagedObjectReference[]::new)));
      store.add(INSTANCE.getType(), INSTANCE.getValue(), guid, "content", content, "serverClock", Vc.clock());
      site.addHandler(ServiceInstance.class, new Instance());
      site.addHandler(SessionManager.class, new Sessions());
      site.addHandler(SiteManager.class, new Sites());
      // The replications are fixed here: one for each of the VMs vm-17 and vm-18, with the VM's
      // stored name and status OK. A real replication server lists the replications that are
      // configured on it.
      for (String id : new String[] {"vm-17", "vm-18"}) {
         ManagedObjectReference vm = store.ref(new ManagedObjectReference("VirtualMachine", id, null));
         store.create(GROUP, "GID", guid, "vm", vm, "name", store.get(vm, "name"), "status", Group.Status.OK);
      }
   }

   /** The replication of the VM, or null. */
   static ManagedObjectReference replication(Store store, ManagedObjectReference vm) {
      return store.refs().stream().filter(ref -> ref.getType().equals(GROUP) && vm.equals(store.get(ref, "vm")))
            .findFirst().orElse(null);
   }

   /** Adds the HMS of the other (started) site as a paired server of the site's HMS. */
   static void pair(Site site, Site other) {
      ServiceInstanceContent remote = (ServiceInstanceContent) other.store().get(INSTANCE, "content");
      ForeignSiteParams params = new ForeignSiteParams();
      params.setUri(other.url(Lookup.PATH).toString());
      params.setThumbprint(Sts.thumbprint(Sts.tlsCertificate()));
      params.setVcUuid(Vc.content(other).getAbout().getInstanceUuid());
      HmsServer.Info info = new HmsServer.Info();
      info.setConnectionParams(params);
      info.setPairedVcSiteName(Vc.name(other));
      info.setUuid(remote.getSiteUuid());
      info.setName(remote.getSiteName());
      Store store = site.store();
      ManagedObjectReference ref = store.create(SERVER, "hms-server", site.guid(World.HMS), "info", info,
            "stsCertificates", SsoAdmin.signers(other));
      ServiceInstanceContent content = (ServiceInstanceContent) store.get(INSTANCE, "content");
      store.append(content.getSiteManager(), SERVERS, ref);
   }

   public static final class Instance {
      @SessionFree
      public ServiceInstanceContent getContent(Call call) {
         return (ServiceInstanceContent) call.store().get(call.self(), "content");
      }

      public Calendar currentTime() {
         return Calendar.getInstance();
      }
   }

   public static final class Sessions {
      /** Without a user name, the login takes the token the call is signed with. */
      @SessionFree
      public UserSession login(Call call, String user, String password, String locale) {
         if (user == null) {
            Sts.login(call);
         } else if (call.site().user().equalsIgnoreCase(user) && call.site().password().equals(password)) {
            call.login(call.site().user());
         } else {
            SecurityError fault = new SecurityError();
            fault.setMessage("Invalid user name or password.");
            throw fault;
         }
         return getCurrentSession(call);
      }

      public void logout(Call call) {
         call.logout();
      }

      public void checkCurrentSessionHealth() {
      }

      @SessionFree
      public UserSession getCurrentSession(Call call) {
         if (call.session() == null) {
            return null;
         }
         UserSession result = new UserSession();
         result.setHmsServers((ManagedObjectReference[]) call.session().attributes.get(SERVERS));
         return result;
      }

      /** Adds the paired server to the session, given a token its site's STS signed. */
      public UserSession loginHmsServerByToken(Call call, ManagedObjectReference server, String tokenXml,
            String locale) {
         ManagedObjectReference ref = call.store().ref(server);
         if (ref == null || !SERVER.equals(ref.getType())) {
            throw new InvalidArgument("hmsServer");
         }
         Sts.check(tokenXml, (String[]) call.store().get(ref, "stsCertificates"));
         ManagedObjectReference[] servers = (ManagedObjectReference[]) call.session().attributes
               .getOrDefault(SERVERS, new ManagedObjectReference[0]);
         if (Arrays.asList(servers).contains(ref)) {
            throw new AlreadyLoggedIn();
         }
         servers = Arrays.copyOf(servers, servers.length + 1);
         servers[servers.length - 1] = ref;
         call.session().attributes.put(SERVERS, servers);
         return getCurrentSession(call);
      }
   }

   public static final class Sites {
      /** The given paired servers (all when null) with their facts. */
      public SiteManager.ServerInfoKeyedValue[] getHmsInfo(Call call, ManagedObjectReference[] servers) {
         List<SiteManager.ServerInfoKeyedValue> result = new ArrayList<>();
         for (ManagedObjectReference ref : servers != null ? servers
               : (ManagedObjectReference[]) call.store().get(call.self(), SERVERS)) {
            ManagedObjectReference stored = call.store().ref(ref);
            if (stored == null || !SERVER.equals(stored.getType())) {
               throw new InvalidArgument("servers");
            }
            SiteManager.ServerInfoKeyedValue value = new SiteManager.ServerInfoKeyedValue();
            value.setKey(stored);
            value.setValue((HmsServer.Info) call.store().get(stored, "info"));
            result.add(value);
         }
         return result.toArray(new SiteManager.ServerInfoKeyedValue[0]);
      }
   }
}
