/*
 * Stand-in servers: the public (drextapi) API of a site's SRM, at PATH. It is a view of the same
 * objects the internal (dr) API serves: site, remote site and sessions of Srm, the groups, plans,
 * mappings, storage and placeholders of SrmReplication, SrmRecovery, SrmStorage and SrmSites. Its
 * objects carry the public type names but the ids of the internal objects they show. One handler
 * class per public type.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.drextapi.DiscoverDevicesTask;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.IPMapping;
import com.vmware.vim.binding.drextapi.IPSettings;
import com.vmware.vim.binding.drextapi.InventoryMapping;
import com.vmware.vim.binding.drextapi.IpSubnetMapper;
import com.vmware.vim.binding.drextapi.LocalSiteInfo;
import com.vmware.vim.binding.drextapi.PlaceholderDatastoreManager;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.RemoteSite;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Storage;
import com.vmware.vim.binding.drextapi.WindowsIPSettings;
import com.vmware.vim.binding.drextapi.fault.AlreadyLoggedInFault;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotAuthenticated;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.dr.site.ConnectionSpec;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public final class SrmExt {

   public static final String PATH = "/vcdr/extapi/sdk";
   /** The extension key the SRM registers in the lookup service. */
   public static final String KEY = "com.vmware.vcDr";
   static final ManagedObjectReference INSTANCE =
         new ManagedObjectReference("SrmServiceInstance", "SrmServiceInstance", null);
   static final String ARRAY_MANAGER = "SrmArrayManager";
   static final String ARRAY_PAIR = "SrmReplicatedArrayPair";

   private SrmExt() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ServiceInstanceContent content = new ServiceInstanceContent();
      AboutInfo about = new AboutInfo();
      about.setInstanceUuid(guid);
      content.setAbout(about);
      content.setProtection(store.add("SrmProtection", "protection", guid));
      content.setRecovery(store.add("SrmRecovery", "recovery", guid));
      content.setStorage(store.add("SrmStorage", "storage", guid));
      content.setInventoryMapping(store.add("SrmInventoryMapping", "inventoryMapping", guid));
      content.setIpSubnetMapper(store.add("SrmIpSubnetMapper", "ipSubnetMapper", guid));
      content.setPlaceholderDatastoreManager(
            store.add("SrmPlaceholderDatastoreManager", "placeholderDatastoreManager", guid));
      content.setVvolReplication(store.add("SrmVvolVvolReplication", "vvolReplication", guid));
      store.add(INSTANCE.getType(), INSTANCE.getValue(), guid, "content", content);
      site.addHandler(ServiceInstance.class, new Instance());
      site.addHandler(Protection.class, new Protections());
      site.addHandler(Storage.class, new Storages());
      site.addHandler(ArrayManager.class, new ArrayManagers());
      site.addHandler(ReplicatedArrayPair.class, new ArrayPairs());
      site.addView(ARRAY_MANAGER, r -> view(store, r, SrmStorage.ARRAY_MANAGER));
      site.addView(ARRAY_PAIR, r -> view(store, r, SrmStorage.ARRAY_PAIR));
      site.addHandler(InventoryMapping.class, new InventoryMappings());
      site.addHandler(IpSubnetMapper.class, new IpSubnetMappers());
      site.addHandler(PlaceholderDatastoreManager.class, new Placeholders());
   }

   /** The site's remote site (of the internal API), or null before pairing. */
   static ManagedObjectReference remoteSite(Store store, Site site) {
      ManagedObjectReference[] sites = (ManagedObjectReference[]) store.get(Srm.content(site).getSiteManager(),
            "remoteSiteList");
      return sites.length == 0 ? null : sites[0];
   }

   /** The inventory mapper (of the internal API) the site keeps for its paired site. */
   static Call mapper(Call call) {
      ManagedObjectReference remote = remoteSite(call.store(), call.site());
      if (remote == null) {
         throw fault(new RemoteSiteNotEnabled(), "The site is not paired.");
      }
      return call.on((ManagedObjectReference) call.store().get(remote, "inventoryMapper"));
   }

   /** Waits for the internal task to end: its result, or its fault thrown. */
   static Object await(Store store, ManagedObjectReference task) {
      TaskInfo info;
      while ((info = (TaskInfo) store.get(task, "info")).getState() != TaskInfo.State.success
            && info.getState() != TaskInfo.State.error) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
         }
      }
      if (info.getError() != null) {
         throw (RuntimeException) info.getError();
      }
      return info.getResult();
   }

   /** The remote site the session logged in to, else RemoteSiteNotAuthenticated. */
   static ManagedObjectReference loggedInRemoteSite(Call call) {
      ManagedObjectReference[] sites = (ManagedObjectReference[]) call.session().attributes.get(Srm.REMOTE_SITES);
      if (sites == null || sites.length == 0) {
         throw fault(new RemoteSiteNotAuthenticated(), "Not logged in to the remote site.");
      }
      return sites[0];
   }

   /**
    * A public task of the type that follows the internal tasks: complete once they all have ended;
    * the other properties (name, value pairs) are read from them (values may be Suppliers).
    */
   static ManagedObjectReference task(Call call, String type, ManagedObjectReference[] internal, Object... props) {
      Store store = call.store();
      Supplier<Boolean> complete = () -> Arrays.stream(infos(store, internal))
            .allMatch(i -> i.getState() == TaskInfo.State.success || i.getState() == TaskInfo.State.error);
      Object[] nameValues = Arrays.copyOf(props, props.length + 2);
      nameValues[props.length] = "complete";
      nameValues[props.length + 1] = complete;
      return store.create(type, "task", call.self().getServerGuid(), nameValues);
   }

   static TaskInfo[] infos(Store store, ManagedObjectReference[] tasks) {
      return Arrays.stream(tasks).map(t -> (TaskInfo) store.get(t, "info")).toArray(TaskInfo[]::new);
   }

   /** The reference under the public type of the internal object of the type and id, else null. */
   static ManagedObjectReference view(Store store, ManagedObjectReference ref, String internalType) {
      ManagedObjectReference internal = store.ref(new ManagedObjectReference(internalType, ref.getValue(), null));
      return internal == null ? null : new ManagedObjectReference(ref.getType(), ref.getValue(), internal.getServerGuid());
   }

   /** The internal objects under the public type. */
   static ManagedObjectReference[] views(Object internal, String type) {
      return Arrays.stream((ManagedObjectReference[]) internal)
            .map(r -> new ManagedObjectReference(type, r.getValue(), r.getServerGuid())).toArray(ManagedObjectReference[]::new);
   }

   /** The internal object of the type that the call's target shows. */
   static ManagedObjectReference internal(Call call, String internalType) {
      return call.store().ref(new ManagedObjectReference(internalType, call.self().getValue(), null));
   }

   /** The fault with the message. */
   static <F extends MethodFault> F fault(F fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   public static final class Instance {
      /** Opens a session for the site's user, given its password. */
      @SessionFree
      public void login(Call call, String username, String password, String locale) {
         if (!call.site().user().equalsIgnoreCase(String.valueOf(username)) || !call.site().password().equals(password)) {
            throw fault(new InvalidLogin(), "Invalid user name or password for '" + username + "'.");
         }
         call.login(call.site().user());
      }

      @SessionFree
      public ServiceInstanceContent retrieveContent(Call call) {
         return getContent(call);
      }

      @SessionFree
      public ServiceInstanceContent getContent(Call call) {
         return (ServiceInstanceContent) call.store().get(call.self(), "content");
      }

      /** Opens a session for the subject of the token, which the site's STS must have signed. */
      @SessionFree
      public void loginByToken(Call call, String token, String locale) {
         call.login(Sts.check(token, SsoAdmin.signers(call.site())).getSubject().toString());
      }

      /** Adds the paired site to the session, given a token its STS signed. */
      public void loginRemoteSiteByToken(Call call, String token, String locale) {
         ManagedObjectReference remote = remoteSite(call.store(), call.site());
         if (remote == null) {
            throw fault(new RemoteSiteNotEnabled(), "The site is not paired.");
         }
         Sts.check(token, (String[]) call.store().get(remote, "stsCertificates"));
         ManagedObjectReference[] sites = (ManagedObjectReference[]) call.session().attributes
               .getOrDefault(Srm.REMOTE_SITES, new ManagedObjectReference[0]);
         if (Arrays.asList(sites).contains(remote)) {
            throw fault(new AlreadyLoggedInFault(), "Already logged in to the remote site.");
         }
         call.session().attributes.put(Srm.REMOTE_SITES, new ManagedObjectReference[] {remote});
      }

      public void logout(Call call) {
         call.logout();
      }

      public Calendar currentTime() {
         return Calendar.getInstance();
      }

      public LocalSiteInfo getLocalSiteInfo(Call call) {
         com.vmware.vim.binding.dr.ServiceInstanceContent content = Srm.content(call.site());
         LocalSiteInfo info = new LocalSiteInfo();
         info.siteUuid = content.getSiteUuid();
         info.siteName = content.getSiteName();
         info.vcUrl = Lookup.url(call.site(), World.VC, "com.vmware.vim");
         return info;
      }

      public RemoteSite getPairedSite(Call call) {
         Store store = call.store();
         ManagedObjectReference remote = remoteSite(store, call.site());
         if (remote == null) {
            throw fault(new RemoteSiteNotEnabled(), "The site is not paired.");
         }
         ConnectionSpec spec = (ConnectionSpec) store.get(remote, "connectionSpec");
         RemoteSite site = new RemoteSite();
         site.uuid = (String) store.get(remote, "uuid");
         site.name = (String) store.get(remote, "name");
         site.vcUrl = spec.sslInfo[0].endpointSslInfo[0].url;
         site.vcInstanceUuid = spec.getVcInstanceId();
         site.lkpUrl = "https://" + spec.getAddress() + ":" + spec.getPort() + Lookup.PATH;
         site.connected = (Boolean) store.get(remote, "connected");
         return site;
      }
   }

   public static final class Protections {
      /** The local objects that have a mapping, by kind (test networks: the mapped recovery-site networks). */
      public Protection.InventoryMappingInfo listInventoryMappings(Call call) {
         Protection.InventoryMappingInfo info = new Protection.InventoryMappingInfo();
         info.folders = primaries(call, "folderMappings");
         info.pools = primaries(call, "resourcePoolMappings");
         info.networks = primaries(call, "networkMappings");
         info.testNetworks = Arrays.stream((InventoryMapperBase.TestNetworkMapping[]) InventoryMappings.read(call,
               "testNetworkMappings")).map(m -> m.key).toArray(ManagedObjectReference[]::new);
         return info;
      }

      private static ManagedObjectReference[] primaries(Call call, String property) {
         return Arrays.stream(InventoryMappings.read(call, property))
               .map(m -> (ManagedObjectReference) Store.member(m, "primaryObject"))
               .toArray(ManagedObjectReference[]::new);
      }
   }

   public static final class Storages {
      public ManagedObjectReference[] queryArrayManagers(Call call) {
         return views(call.store().get(Srm.content(call.site()).getStorageManager(), "arrayManager"), ARRAY_MANAGER);
      }

      /** Discovers the devices of every enabled array pair (and of its peer); the failures name their arrays. */
      public ManagedObjectReference discoverDevices(Call call) {
         Store store = call.store();
         List<ManagedObjectReference> pairs = new ArrayList<>();
         for (ManagedObjectReference manager : (ManagedObjectReference[]) store.get(
               Srm.content(call.site()).getStorageManager(), "arrayManager")) {
            pairs.addAll(Arrays.asList((ManagedObjectReference[]) store.get(manager, "arrayPair")));
         }
         ManagedObjectReference[] tasks = pairs.stream()
               .map(p -> new SrmStorage.ArrayPairs().discoverDevices(call.on(p), false))
               .toArray(ManagedObjectReference[]::new);
         Supplier<DiscoverDevicesTask.DiscoverDevicesFailure[]> failures = () -> {
            List<DiscoverDevicesTask.DiscoverDevicesFailure> result = new ArrayList<>();
            TaskInfo[] infos = infos(store, tasks);
            for (int i = 0; i < infos.length; i++) {
               if (infos[i].getError() != null) {
                  DiscoverDevicesTask.DiscoverDevicesFailure failure = new DiscoverDevicesTask.DiscoverDevicesFailure();
                  failure.name = (String) store.read(pairs.get(i), "info.name");
                  failure.fault = (MethodFault) infos[i].getError();
                  result.add(failure);
               }
            }
            return result.isEmpty() ? null : result.toArray(new DiscoverDevicesTask.DiscoverDevicesFailure[0]);
         };
         return task(call, "SrmDiscoverDevicesTask", tasks, "failures", failures);
      }
   }

   /** Array managers: views of the internal ones. */
   public static final class ArrayManagers {
      public ArrayManager.ArrayManagerInfo readInfo(Call call) {
         ArrayManager.ArrayManagerInfo info = new ArrayManager.ArrayManagerInfo();
         info.setName((String) call.store().get(internal(call, SrmStorage.ARRAY_MANAGER), "name"));
         return info;
      }

      public ArrayManager.ArrayDiscoveryStatus getArrayDiscoveryStatus(Call call) {
         ArrayManager.ArrayDiscoveryStatus status = new ArrayManager.ArrayDiscoveryStatus();
         status.setFault((Exception) call.store().read(internal(call, SrmStorage.ARRAY_MANAGER), "arrayDiscoveryStatus.fault"));
         return status;
      }

      public ManagedObjectReference[] queryReplicatedArrayPairs(Call call) {
         return views(call.store().get(internal(call, SrmStorage.ARRAY_MANAGER), "arrayPair"), ARRAY_PAIR);
      }
   }

   /** Array pairs: views of the internal ones; no faults before their first device discovery. */
   public static final class ArrayPairs {
      public ReplicatedArrayPair.DeviceDiscoveryStatus getDeviceDiscoveryStatus(Call call) {
         ManagedObjectReference pair = internal(call, SrmStorage.ARRAY_PAIR);
         ReplicatedArrayPair.DeviceDiscoveryStatus status = new ReplicatedArrayPair.DeviceDiscoveryStatus();
         status.setFault((Exception) call.store().read(pair, "deviceDiscoveryStatus.fault"));
         status.setPeerMatchingFault((Exception[]) call.store().read(pair, "deviceDiscoveryStatus.peerMatchingFault"));
         return status;
      }
   }

   /** Mappings of local objects (primary) to paired-site objects (secondary): the internal mapper's. */
   public static final class InventoryMappings {
      public void addFolderMapping(Call call, ManagedObjectReference primaryObject,
            ManagedObjectReference secondaryObject) {
         loggedInRemoteSite(call);
         InventoryMapperBase.FolderMapping mapping = new InventoryMapperBase.FolderMapping();
         mapping.primaryObject = primaryObject;
         mapping.secondaryObject = secondaryObject;
         new SrmSites.Mapper().addFolderMappings(mapper(call), new InventoryMapperBase.FolderMapping[] {mapping});
      }

      public void addResourcePoolMapping(Call call, ManagedObjectReference primaryObject,
            ManagedObjectReference secondaryObject) {
         loggedInRemoteSite(call);
         new SrmSites.Mapper().addResourcePoolMappings(mapper(call), new InventoryMapperBase.ResourcePoolMapping[] {
            new InventoryMapperBase.ResourcePoolMapping(primaryObject, secondaryObject, null)});
      }

      public void addNetworkMapping(Call call, ManagedObjectReference primaryObject,
            ManagedObjectReference secondaryObject) {
         loggedInRemoteSite(call);
         InventoryMapperBase.NetworkMapping mapping = new InventoryMapperBase.NetworkMapping();
         mapping.primaryObject = primaryObject;
         mapping.secondaryObject = secondaryObject;
         new SrmSites.Mapper().addNetworkMappings(mapper(call), new InventoryMapperBase.NetworkMapping[] {mapping});
      }

      public void addTestNetworkMapping(Call call, ManagedObjectReference network, ManagedObjectReference testNetwork) {
         loggedInRemoteSite(call);
         new SrmSites.Mapper().addTestNetworkMappings(mapper(call), new InventoryMapperBase.TestNetworkMapping[] {
            new InventoryMapperBase.TestNetworkMapping(network, testNetwork)});
      }

      public void removeFolderMapping(Call call, ManagedObjectReference primaryObject) {
         new SrmSites.Mapper().removeFolderMappings(mapper(call), new ManagedObjectReference[] {primaryObject});
      }

      public void removeResourcePoolMapping(Call call, ManagedObjectReference primaryObject) {
         new SrmSites.Mapper().removeResourcePoolMappings(mapper(call), new ManagedObjectReference[] {primaryObject});
      }

      public void removeNetworkMapping(Call call, ManagedObjectReference primaryObject) {
         new SrmSites.Mapper().removeNetworkMappings(mapper(call), new ManagedObjectReference[] {primaryObject});
      }

      public void removeTestNetworkMapping(Call call, ManagedObjectReference network) {
         new SrmSites.Mapper().removeTestNetworkMappings(mapper(call), new ManagedObjectReference[] {network});
      }

      public InventoryMapping.FolderMapping[] getFolderMappings(Call call) {
         return Arrays.stream((InventoryMapperBase.FolderMapping[]) read(call, "folderMappings"))
               .map(m -> mapping(new InventoryMapping.FolderMapping(), m.primaryObject, m.secondaryObject))
               .toArray(InventoryMapping.FolderMapping[]::new);
      }

      public InventoryMapping.ResourcePoolMapping[] getResourcePoolMappings(Call call) {
         return Arrays.stream((InventoryMapperBase.ResourcePoolMapping[]) read(call, "resourcePoolMappings"))
               .map(m -> mapping(new InventoryMapping.ResourcePoolMapping(), m.primaryObject, m.secondaryObject))
               .toArray(InventoryMapping.ResourcePoolMapping[]::new);
      }

      public InventoryMapping.NetworkMapping[] getNetworkMappings(Call call) {
         return Arrays.stream((InventoryMapperBase.NetworkMapping[]) read(call, "networkMappings"))
               .map(m -> mapping(new InventoryMapping.NetworkMapping(), m.primaryObject, m.secondaryObject))
               .toArray(InventoryMapping.NetworkMapping[]::new);
      }

      public InventoryMapping.TestNetworkMapping[] getTestNetworkMappings(Call call) {
         return Arrays.stream((InventoryMapperBase.TestNetworkMapping[]) read(call, "testNetworkMappings")).map(m -> {
            InventoryMapping.TestNetworkMapping mapping = new InventoryMapping.TestNetworkMapping();
            mapping.setKey(m.key);
            mapping.setTestNetwork(m.testNetwork);
            return mapping;
         }).toArray(InventoryMapping.TestNetworkMapping[]::new);
      }

      /** The mappings of the kind (the internal mapper's property). */
      static Object[] read(Call call, String property) {
         Call mapper = mapper(call);
         return (Object[]) mapper.store().get(mapper.self(), property);
      }

      private static <M extends InventoryMapping.Mapping> M mapping(M mapping, ManagedObjectReference primary,
            ManagedObjectReference secondary) {
         mapping.setPrimaryObject(primary);
         mapping.setSecondaryObject(secondary);
         return mapping;
      }
   }

   /** The IP subnet rules this (recovery) site keeps for networks of the paired (protected) site. */
   public static final class IpSubnetMappers {
      public void addIpMapping(Call call, ManagedObjectReference protectedNetwork,
            ManagedObjectReference recoveryNetwork, IPMapping mapping) {
         loggedInRemoteSite(call);
         com.vmware.vim.binding.dr.IPMapping rules = new com.vmware.vim.binding.dr.IPMapping();
         rules.name = mapping.getKey();
         rules.rules = Arrays.stream(mapping.getRules() == null ? new IPMapping.SubnetRule[0] : mapping.getRules())
               .map(IpSubnetMappers::rule).toArray(com.vmware.vim.binding.dr.IPMapping.SubnetRule[]::new);
         new SrmSites.IpRules().addIpMapping(ipSubnetMapper(call), protectedNetwork, recoveryNetwork, rules);
      }

      public void removeIpMappings(Call call, ManagedObjectReference[] protectedNetworks) {
         for (ManagedObjectReference network : protectedNetworks) {
            new SrmSites.IpRules().removeIpMapping(ipSubnetMapper(call), network);
         }
      }

      private static Call ipSubnetMapper(Call call) {
         return call.on((ManagedObjectReference) call.store().get(
               Srm.content(call.site()).getRecoveryManager(), "ipSubnetMapper"));
      }

      /** The rule as the internal API keeps it: protected subnet local, recovery subnet remote. */
      private static com.vmware.vim.binding.dr.IPMapping.SubnetRule rule(IPMapping.SubnetRule rule) {
         com.vmware.vim.binding.dr.IPMapping.SubnetRule result = new com.vmware.vim.binding.dr.IPMapping.SubnetRule();
         result.Name = rule.getKey();
         result.localSubnet = rule.getProtectedSubnet();
         result.remoteSubnet = rule.getRecoverySubnet();
         result.dnsSuffixes = rule.getDnsSuffixes();
         IPSettings settings = rule.getSettings();
         if (settings != null) {
            com.vmware.vim.binding.vim.vm.customization.IPSettings remote =
                  new com.vmware.vim.binding.vim.vm.customization.IPSettings();
            FixedIp ip = new FixedIp();
            ip.ipAddress = "0.0.0.0";
            remote.ip = ip;
            remote.gateway = settings.getGateways();
            remote.dnsServerList = settings.getDnsServers();
            remote.dnsDomain = settings.getDnsDomain();
            String[] wins = settings instanceof WindowsIPSettings ? ((WindowsIPSettings) settings).getWins() : null;
            remote.primaryWINS = wins != null && wins.length > 0 ? wins[0] : null;
            remote.secondaryWINS = wins != null && wins.length > 1 ? wins[1] : null;
            result.remoteIPSettings = remote;
         }
         return result;
      }
   }

   /** The datastores for placeholder VMs: the internal placeholder datastore manager's. */
   public static final class Placeholders {
      public void addDatastore(Call call, ManagedObjectReference[] datastores) {
         Call manager = manager(call);
         await(call.store(), new SrmSites.Placeholders().addDatastore(manager, datastores));
      }

      public void removeDatastore(Call call, ManagedObjectReference[] datastores) {
         Call manager = manager(call);
         await(call.store(), new SrmSites.Placeholders().removeDatastore(manager, datastores));
      }

      public PlaceholderDatastoreManager.PlaceholderDatastoreInfo[] getPlaceholderDatastores(Call call) {
         Call manager = manager(call);
         return Arrays.stream((com.vmware.vim.binding.dr.PlaceholderDatastoreManager.PlaceholderDatastoreInfo[])
               call.store().get(manager.self(), "placeholderDatastore")).map(d -> {
                  PlaceholderDatastoreManager.PlaceholderDatastoreInfo info =
                        new PlaceholderDatastoreManager.PlaceholderDatastoreInfo();
                  info.setKey(d.getKey());
                  info.setName(d.getName());
                  return info;
               }).toArray(PlaceholderDatastoreManager.PlaceholderDatastoreInfo[]::new);
      }

      private static Call manager(Call call) {
         return call.on(Srm.content(call.site()).getPlaceholderDatastoreManager());
      }
   }
}
