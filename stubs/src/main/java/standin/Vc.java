/*
 * Stand-in servers: the VC of a site (service instance, session manager, option manager) and the
 * servers beside it: storage policy (SPBM; its calls use the VC session named in the request
 * context; the storage policies of the site), inventory service and phone-home. Logins take the
 * token the call is signed with. It completes the world's datastores and VMs with the details the
 * jobs read (summaries, status, devices, host, power and fault tolerance state, guest).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.authentication.SessionManager;
import com.vmware.vim.binding.dataservice.fault.NotAuthenticatedFault;
import com.vmware.vim.binding.pbm.AboutInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.service.ConsentConfigurationService;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserDirectory;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

/**
 * Builds one site's vCenter objects into its Store and registers one handler class per managed
 * type; each handler method reads that store through the Call it is given. The storage policy,
 * inventory service and phone-home objects sit in the same store under their own server guids.
 * build reads the root folder, property collector, VMs, datastores and hosts already in the store,
 * and it adds each VM's details from them.
 */
public final class Vc {

   public static final String PATH = "/sdk";
   public static final String NAME_KEY = "VirtualCenter.InstanceName";
   /** The stored type of a storage policy. */
   public static final String PROFILE = "PbmProfile";

   private Vc() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.VC);
      com.vmware.vim.binding.vim.AboutInfo about = new com.vmware.vim.binding.vim.AboutInfo();
      about.setInstanceUuid(guid);
      // The about info carries the fixed version "8.0.0" and build "1" in this stub, unlike a real
      // vCenter, which reports its own release and build.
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
      site.addHandler(ProfileManager.class, new Profiles());
      storagePolicies(site);
      datastoresAndVms(store);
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
         // The locale argument is ignored here, while a real vCenter records it on the new
         // session.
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
         // Only the user name is set on the returned session, unlike a real vCenter, whose
         // UserSession also carries a key, login time and locale.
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

   /**
    * The site's storage policies: PbmProfile objects (content: the policy, replicated: whether its
    * storage is replicated, entity: the VMs it is associated with). The replicated one holds the
    * site's fourth VM.
    */
   private static void storagePolicies(Site site) {
      String name = site.name();
      ManagedObjectReference vm = site.store().ref(new ManagedObjectReference("VirtualMachine", "vm-20", null));
      for (String policy : new String[] {"Replicated-" + name, "Local-" + name}) {
         CapabilityBasedProfile profile = new CapabilityBasedProfile();
         profile.setProfileId(new ProfileId(UUID.nameUUIDFromBytes(policy.getBytes()).toString()));
         profile.setName(policy);
         profile.setProfileCategory(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());
         profile.setResourceType(new ResourceType(ResourceTypeEnum.STORAGE.name()));
         site.store().add(PROFILE, profile.getProfileId().getUniqueId(), site.guid("spbm"), "content", profile,
               "replicated", !policy.startsWith("Local"), "entity", policy.startsWith("Local")
                     ? new ManagedObjectReference[0] : new ManagedObjectReference[] {vm});
      }
   }

   /**
    * Datastores get a summary (accessible) and a status; VMs a configuration (a disk on their
    * datastore, a network adapter on their network), a summary (the path of their file) and a host.
    */
   private static void datastoresAndVms(Store store) {
      for (ManagedObjectReference ref : store.refs()) {
         if (ref.getType().equals("Datastore")) {
            Datastore.Summary summary = new Datastore.Summary();
            // Every datastore gets the same fixed 100 GiB capacity with 60 GiB free, is always
            // accessible and is always green.
            summary.setCapacity(100L << 30);
            summary.setFreeSpace(60L << 30);
            summary.setAccessible(true);
            store.set(ref, "summary", summary);
            store.set(ref, "overallStatus", ManagedEntity.Status.green);
         } else if (ref.getType().equals("VirtualMachine")) {
            String name = (String) store.get(ref, "name");
            ManagedObjectReference datastore = ((ManagedObjectReference[]) store.get(ref, "datastore"))[0];
            String path = "[" + store.get(datastore, "name") + "] " + name + "/" + name;
            VirtualDisk disk = new VirtualDisk();
            disk.key = 2000;
            disk.deviceInfo = new Description();
            disk.deviceInfo.label = "Hard disk 1";
            VirtualDisk.FlatVer2BackingInfo file = new VirtualDisk.FlatVer2BackingInfo();
            file.fileName = path + ".vmdk";
            file.datastore = datastore;
            disk.backing = file;
            VirtualEthernetCard nic = new VirtualEthernetCard();
            nic.key = 4000;
            nic.deviceInfo = new Description();
            nic.deviceInfo.label = "Network adapter 1";
            VirtualEthernetCard.NetworkBackingInfo network = new VirtualEthernetCard.NetworkBackingInfo();
            network.network = ((ManagedObjectReference[]) store.get(ref, "network"))[0];
            nic.backing = network;
            VirtualHardware hardware = new VirtualHardware();
            hardware.setDevice(new VirtualDevice[] {disk, nic});
            ConfigInfo config = new ConfigInfo();
            config.setName(name);
            config.setInstanceUuid(UUID.nameUUIDFromBytes((ref.getServerGuid() + ref.getValue()).getBytes()).toString());
            config.setHardware(hardware);
            store.set(ref, "config", config);
            Summary.ConfigSummary configSummary = new Summary.ConfigSummary();
            configSummary.setVmPathName(path + ".vmx");
            Summary summary = new Summary();
            summary.setConfig(configSummary);
            store.set(ref, "summary", summary);
            RuntimeInfo runtime = new RuntimeInfo();
            runtime.setHost(store.refs().stream().filter(host -> host.getType().equals("HostSystem")
                  && Arrays.asList((Object[]) store.get(host, "vm")).contains(ref)).findFirst().orElse(null));
            runtime.setFaultToleranceState(VirtualMachine.FaultToleranceState.notConfigured);
            // Every VM is reported powered on with fault tolerance not configured, whatever calls
            // were made on it.
            runtime.setPowerState(VirtualMachine.PowerState.poweredOn);
            store.set(ref, "runtime", runtime);
            GuestInfo guest = new GuestInfo();
            // The guest OS comes from the VM's name, not from the VM. Names ending in 1 or 3 get a
            // Windows guest id and all others a RHEL one.
            guest.setGuestId(name.endsWith("1") || name.endsWith("3") ? "windows9Server64Guest" : "rhel8_64Guest");
            guest.setToolsRunningStatus("guestToolsRunning");
            guest.setToolsVersionStatus("guestToolsCurrent");
            guest.guestState = GuestInfo.GuestState.running.name();
            IpConfigInfo.IpAddress address = new IpConfigInfo.IpAddress();
            address.ipAddress = "10.0.0." + ref.getValue().replaceAll("\\D", "");
            address.prefixLength = 24;
            address.origin = "manual";
            GuestInfo.NicInfo guestNic = new GuestInfo.NicInfo();
            guestNic.deviceConfigId = nic.key;
            guestNic.ipConfig = new IpConfigInfo();
            guestNic.ipConfig.ipAddress = new IpConfigInfo.IpAddress[] {address};
            guest.net = new GuestInfo.NicInfo[] {guestNic};
            store.set(ref, "guest", guest);
         }
      }
   }

   /** The storage policy server's profile manager over the PbmProfile objects. */
   public static final class Profiles {
      public ProfileId[] queryProfile(Call call, ResourceType resourceType, String profileCategory) {
         return profiles(call.store()).filter(p -> p.getResourceType().getResourceType()
               .equals(resourceType.getResourceType()) && p.getProfileCategory().equals(profileCategory))
               .map(Profile::getProfileId).toArray(ProfileId[]::new);
      }

      public Profile[] retrieveContent(Call call, ProfileId[] profileIds) {
         List<String> ids = Arrays.stream(profileIds).map(ProfileId::getUniqueId).collect(Collectors.toList());
         return profiles(call.store()).filter(p -> ids.contains(p.getProfileId().getUniqueId()))
               .toArray(Profile[]::new);
      }

      private static java.util.stream.Stream<CapabilityBasedProfile> profiles(Store store) {
         return store.refs().stream().filter(ref -> ref.getType().equals(PROFILE))
               .map(ref -> (CapabilityBasedProfile) store.get(ref, "content"));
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
         // Always answers true.
         return true;
      }
   }

   public static final class PhoneHome {
      @SessionFree
      public ConsentConfigurationData get(Call call) {
         Sts.check(call, call.site());
         // Answers an empty consent configuration once the token passes the check, with nothing
         // stored or read.
         return new ConsentConfigurationData();
      }
   }
}
