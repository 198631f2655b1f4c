/*
 * Stand-in servers: the VC of a site (service instance, session manager, option manager) and the
 * servers beside it: storage policy (SPBM; its calls use the VC session named in the request
 * context), inventory service and phone-home. Logins take the token the call is signed with.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.authentication.SessionManager;
import com.vmware.vim.binding.dataservice.fault.NotAuthenticatedFault;
import com.vmware.vim.binding.pbm.AboutInfo;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.service.ConsentConfigurationService;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserDirectory;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

public final class Vc {

   public static final String PATH = "/sdk";
   public static final String NAME_KEY = "VirtualCenter.InstanceName";

   private Vc() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.VC);
      com.vmware.vim.binding.vim.AboutInfo about = new com.vmware.vim.binding.vim.AboutInfo();
      about.setInstanceUuid(guid);
      about.setVersion("8.0.0");
      about.setBuild("1");
      OptionValue name = new OptionValue();
      name.setKey(NAME_KEY);
      name.setValue("vc-" + site.name().toLowerCase() + ".local");
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setAbout(about);
      content.setRootFolder(store.ref(new ManagedObjectReference("Folder", World.ROOT_FOLDER, null)));
      content.setPropertyCollector(store.ref(
            new ManagedObjectReference(PropertyCollectorHandler.COLLECTOR_TYPE, World.PROPERTY_COLLECTOR, null)));
      content.setSessionManager(store.add("SessionManager", "SessionManager", guid));
      content.setSetting(store.add("OptionManager", "VpxSettings", guid, "setting", new OptionValue[] {name}));
      content.setAuthorizationManager(store.add("AuthorizationManager", "AuthorizationManager", guid, "roleList",
            SrmSites.roles()));
      content.setUserDirectory(store.add("UserDirectory", "UserDirectory", guid));
      store.set(content.getRootFolder(), SrmSites.PERMISSION, SrmSites.adminPermissions(site, content.getRootFolder()));
      store.add("ServiceInstance", "ServiceInstance", guid, "content", content, "serverClock", clock());
      site.addHandler(ServiceInstance.class, new Instance());
      site.addHandler(com.vmware.vim.binding.vim.SessionManager.class, new Sessions());
      site.addHandler(OptionManager.class, new Options());
      site.addHandler(AuthorizationManager.class, new Authorization());
      site.addHandler(UserDirectory.class, new Users());

      com.vmware.vim.binding.pbm.ServiceInstanceContent pbm = new com.vmware.vim.binding.pbm.ServiceInstanceContent();
      pbm.setAboutInfo(new AboutInfo());
      pbm.getAboutInfo().setInstanceUuid(site.guid("spbm"));
      pbm.setProfileManager(store.add("PbmProfileProfileManager", "ProfileManager", site.guid("spbm")));
      store.add("PbmServiceInstance", "ServiceInstance", site.guid("spbm"), "content", pbm,
            "pbmDebugManager", store.add("PbmDebugManager", "DebugManager", site.guid("spbm")));
      site.addHandler(com.vmware.vim.binding.pbm.ServiceInstance.class, new Pbm());
      site.setNotAuthenticatedFault("com.vmware.vim.binding.pbm.", SecurityError::new);

      ServiceInformation information = new ServiceInformation();
      information.setInstanceUuid(site.guid("is"));
      store.add("InventoryService", "service", site.guid("is"), "content", information);
      store.add("InventoryServiceSessionManager", "sessionManager", site.guid("is"));
      site.addHandler(SessionManager.class, new Inventory());
      site.setNotAuthenticatedFault("com.vmware.vim.binding.dataservice.", NotAuthenticatedFault::new);

      store.add("PhonehomeServiceConsentConfigurationService", "ccService", null);
      site.addHandler(ConsentConfigurationService.class, new PhoneHome());
   }

   static ServiceInstanceContent content(Site site) {
      return (ServiceInstanceContent) site.store().get(
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null), "content");
   }

   /** The VC's instance name (its option NAME_KEY). */
   static String name(Site site) {
      OptionValue[] values = new Options().queryView(site.store(), content(site).getSetting(), NAME_KEY);
      return values.length == 0 ? null : (String) values[0].getValue();
   }

   /** The current time, read anew each time; the servers' service instances carry it as serverClock. */
   static Supplier<Calendar> clock() {
      return Calendar::getInstance;
   }

   public static final class Instance {
      @SessionFree
      public ServiceInstanceContent retrieveContent(Call call) {
         return (ServiceInstanceContent) call.store().get(call.self(), "content");
      }

      /** Read without login too, e.g. for the VC's instance uuid. */
      @SessionFree
      public ServiceInstanceContent getContent(Call call) {
         return retrieveContent(call);
      }

      public Calendar currentTime() {
         return Calendar.getInstance();
      }
   }

   public static final class Sessions {
      @SessionFree
      public UserSession loginByToken(Call call, String locale) {
         return session(Sts.login(call));
      }

      public void logout(Call call) {
         call.logout();
      }

      @SessionFree
      public UserSession getCurrentSession(Call call) {
         return call.session() == null ? null : session(call.session());
      }

      private static UserSession session(Call.Session session) {
         UserSession result = new UserSession();
         result.setUserName(session.user);
         return result;
      }
   }

   public static final class Options {
      /** The options whose key is the name, or starts with it when it ends with "." (all for null). */
      public OptionValue[] queryView(Call call, String name) {
         return queryView(call.store(), call.self(), name);
      }

      private OptionValue[] queryView(Store store, ManagedObjectReference self, String name) {
         List<OptionValue> result = new ArrayList<>();
         for (OptionValue option : (OptionValue[]) store.get(self, "setting")) {
            String key = option.getKey();
            if (name == null || key.equals(name) || name.endsWith(".") && key.startsWith(name)) {
               result.add(option);
            }
         }
         return result.toArray(new OptionValue[0]);
      }
   }

   public static final class Authorization {
      public EntityPrivilege[] hasUserPrivilegeOnEntities(Call call, ManagedObjectReference[] entities,
            String userName, String[] privId) {
         return SrmSites.privileges(call.site(), entities, userName, privId);
      }
   }

   /** The domains and principals of SrmSites.directory. */
   public static final class Users {
      public String[] getDomainList(Call call) {
         return SrmSites.directory(call.site()).stream().map(SrmSites::domain).distinct().toArray(String[]::new);
      }

      public UserSearchResult[] retrieveUserGroups(Call call, String domain, String searchStr, String belongsToGroup,
            String belongsToUser, boolean exactMatch, boolean findUsers, boolean findGroups) {
         return SrmSites.search(call.site(), domain, searchStr, belongsToGroup, belongsToUser, exactMatch, findUsers,
               findGroups);
      }
   }

   public static final class Pbm {
      @SessionFree
      public com.vmware.vim.binding.pbm.ServiceInstanceContent retrieveContent(Call call) {
         return (com.vmware.vim.binding.pbm.ServiceInstanceContent) call.store().get(call.self(), "content");
      }

      public ManagedObjectReference getPbmDebugManager(Call call) {
         return (ManagedObjectReference) call.store().get(call.self(), "pbmDebugManager");
      }
   }

   public static final class Inventory {
      /** Without a (valid) token the call fails with SecurityError, as the client expects. */
      @SessionFree
      public void loginBySamlToken(Call call) {
         Sts.login(call);
      }

      public Boolean logout(Call call) {
         call.logout();
         return true;
      }
   }

   public static final class PhoneHome {
      @SessionFree
      public ConsentConfigurationData get(Call call) {
         Sts.check(call, call.site());
         return new ConsentConfigurationData();
      }
   }
}
