/*
 * Stand-in servers: the public (drextapi) API of a site's SRM, at PATH. It is a view of the objects
 * the internal (dr) API serves, acting through their handlers: site, remote site and sessions of
 * Srm, groups and group folders of SrmReplication, plans, runs and settings of SrmRecovery, array
 * pairs of SrmStorage, mappings, IP rules and placeholders of SrmSites. Its objects carry the public
 * type names but the ids of the internal objects they show (Site.addView); its tasks follow the
 * internal tasks. A run goes to the plan's recovery site, for a session logged in to both sites.
 * Helpers first, then one handler class per public type (the folders of groups and plans share one).
 */
package standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryState;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.site.ConnectionSpec;
import com.vmware.vim.binding.dr.storage.ReplicatedDatastore;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.NicInfo;
import com.vmware.vim.binding.drextapi.Callout;
import com.vmware.vim.binding.drextapi.Command;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.DiscoverDevicesTask;
import com.vmware.vim.binding.drextapi.IPMapping;
import com.vmware.vim.binding.drextapi.InventoryMapping;
import com.vmware.vim.binding.drextapi.IpSubnetMapper;
import com.vmware.vim.binding.drextapi.LicenseInfo;
import com.vmware.vim.binding.drextapi.LocalSiteInfo;
import com.vmware.vim.binding.drextapi.PlaceholderDatastoreManager;
import com.vmware.vim.binding.drextapi.Prompt;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryOptions;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.RecoveryPlanHistory;
import com.vmware.vim.binding.drextapi.RecoverySettings;
import com.vmware.vim.binding.drextapi.RemoteSite;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Storage;
import com.vmware.vim.binding.drextapi.VmIpCustomization;
import com.vmware.vim.binding.drextapi.vvol.DomainInfo;
import com.vmware.vim.binding.drextapi.vvol.GroupDetails;
import com.vmware.vim.binding.drextapi.vvol.ReplicationGroupInfo;
import com.vmware.vim.binding.drextapi.vvol.UnprotectedVmInfo;
import com.vmware.vim.binding.drextapi.vvol.VmInfo;
import com.vmware.vim.binding.drextapi.vvol.VvolReplication;
import com.vmware.vim.binding.drextapi.WindowsIPSettings;
import com.vmware.vim.binding.drextapi.fault.AlreadyLoggedInFault;
import com.vmware.vim.binding.drextapi.fault.DirectionError;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotEmpty;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotFound;
import com.vmware.vim.binding.drextapi.fault.RecoveryPlanNotFound;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotAuthenticated;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.drextapi.fault.VmNotFoundInRecoveryPlan;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vim.vm.customization.FixedIpV6;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

public final class SrmExt {

   public static final String PATH = "/vcdr/extapi/sdk";
   /** The extension key the SRM registers in the lookup service. */
   public static final String KEY = "com.vmware.vcDr";
   static final ManagedObjectReference INSTANCE =
         new ManagedObjectReference("SrmServiceInstance", "SrmServiceInstance", null);
   static final String GROUP = "SrmProtectionGroup";
   static final String GROUP_FOLDER = "SrmProtectionGroupFolder";
   static final String PLAN = "SrmRecoveryPlan";
   static final String PLAN_FOLDER = "SrmRecoveryPlanFolder";
   static final String HISTORY = "SrmRecoveryPlanHistory";
   static final String ARRAY_MANAGER = "SrmArrayManager";
   static final String ARRAY_PAIR = "SrmReplicatedArrayPair";
   /** Replication types of the internal providers. */
   private static final Map<String, String> TYPES = Map.of(SrmReplication.HBR, "vr", SrmReplication.STORAGE, "san",
         SrmReplication.VVOL, "vvol");
   private static final int MAX_NAME = 80;

   private SrmExt() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ServiceInstanceContent content = new ServiceInstanceContent();
      AboutInfo about = new AboutInfo();
      about.setInstanceUuid(guid);
      // the same server as the internal API's
      about.setVersion(Srm.content(site).getAbout().getVersion());
      about.setBuild(Srm.content(site).getAbout().getBuild());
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
      site.addHandler(ProtectionGroup.class, new ProtectionGroups());
      site.addHandler(ProtectionGroupFolder.class, new Folders());
      site.addView(GROUP, ref -> view(site, ref, com.vmware.vim.binding.dr.replication.ProtectionGroup.class));
      site.addView(GROUP_FOLDER, ref -> view(site, ref, com.vmware.vim.binding.dr.Folder.class));
      site.addHandler(Recovery.class, new Recoveries());
      site.addHandler(RecoveryPlan.class, new RecoveryPlans());
      site.addHandler(RecoveryPlanFolder.class, new Folders());
      site.addHandler(RecoveryPlanHistory.class, new RecoveryPlanHistories());
      site.addView(PLAN, ref -> view(site, ref, com.vmware.vim.binding.dr.recovery.RecoveryPlan.class));
      site.addView(PLAN_FOLDER, ref -> view(site, ref, com.vmware.vim.binding.dr.Folder.class));
      site.addView(HISTORY, ref -> view(site, ref, com.vmware.vim.binding.dr.recovery.RecoveryPlan.class));
      site.addHandler(Storage.class, new Storages());
      site.addHandler(ArrayManager.class, new ArrayManagers());
      site.addHandler(ReplicatedArrayPair.class, new ArrayPairs());
      site.addView(ARRAY_MANAGER, ref -> view(site, ref, com.vmware.vim.binding.dr.storage.ArrayManager.class));
      site.addView(ARRAY_PAIR, ref -> view(site, ref, com.vmware.vim.binding.dr.storage.ReplicatedArrayPair.class));
      site.addHandler(InventoryMapping.class, new InventoryMappings());
      site.addHandler(IpSubnetMapper.class, new IpSubnetMappers());
      site.addHandler(PlaceholderDatastoreManager.class, new Placeholders());
      site.addHandler(VvolReplication.class, new VvolReplications());
   }

   /** The internal object of the site with the id of the reference and of the internal type, or null. */
   static ManagedObjectReference internal(Site site, ManagedObjectReference ref, Class<?> type) {
      return ref == null ? null : site.store().refs().stream().filter(r -> r.getValue().equals(ref.getValue())
            && site.typeClass(r.getType()) != null && type.isAssignableFrom(site.typeClass(r.getType())))
            .findFirst().orElse(null);
   }

   /** The public reference of the internal object of the reference's id, or null when there is none. */
   private static ManagedObjectReference view(Site site, ManagedObjectReference ref, Class<?> type) {
      ManagedObjectReference internal = internal(site, ref, type);
      return internal == null ? null : publicRef(ref.getType(), internal);
   }

   /** The internal object under the public type. */
   static ManagedObjectReference publicRef(String type, ManagedObjectReference internal) {
      return internal == null ? null : new ManagedObjectReference(type, internal.getValue(), internal.getServerGuid());
   }

   static ManagedObjectReference[] publicRefs(String type, ManagedObjectReference[] internal) {
      return Arrays.stream(internal == null ? new ManagedObjectReference[0] : internal).map(r -> publicRef(type, r))
            .toArray(ManagedObjectReference[]::new);
   }

   /** The internal object the public call is made on. */
   static ManagedObjectReference self(Call call, Class<?> type) {
      return internal(call.site(), call.self(), type);
   }

   /** A public Task that ends as the work does, run on the object of the call (as the internal API runs work). */
   static ManagedObjectReference work(Call call, Supplier<Object> work) {
      return publicTask(call, SrmStorage.task(call, "dr.task", work));
   }

   /** The public Task of an internal one. */
   static ManagedObjectReference publicTask(Call call, ManagedObjectReference task) {
      ManagedObjectReference[] tasks = {task};
      return task(call, "SrmTask", tasks, "taskInfo", (Supplier<TaskInfo>) () -> infos(call.store(), tasks)[0]);
   }

   static ManagedObjectReference[] refs(Store store, ManagedObjectReference ref, String name) {
      ManagedObjectReference[] refs = (ManagedObjectReference[]) store.get(ref, name);
      return refs == null ? new ManagedObjectReference[0] : refs;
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

   /** The fault with the message. */
   static <F extends MethodFault> F fault(F fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   /** What the group handlers share: the internal manager, providers and groups of the site. */
   static final class Groups {
      private Groups() {
      }

      static ManagedObjectReference manager(Call call) {
         return Srm.content(call.site()).getReplicationManager();
      }

      /** The internal provider of the public replication type. */
      static ManagedObjectReference provider(Call call, String type) {
         return Arrays.stream(refs(call.store(), manager(call), "replicationProvider"))
               .filter(p -> type.equals(TYPES.get(p.getType()))).findFirst().get();
      }

      /** The internal group the call is made on. */
      static ManagedObjectReference group(Call call) {
         return self(call, com.vmware.vim.binding.dr.replication.ProtectionGroup.class);
      }

      /** The public replication type of the group (null for storage-policy groups, which have no provider). */
      static String type(Call call, ManagedObjectReference group) {
         Object provider = call.store().get(group, "provider");
         return provider == null ? null : TYPES.get(((ManagedObjectReference) provider).getType());
      }

      /** The internal group of the reference, else ProtectionGroupNotFound. */
      static ManagedObjectReference internalGroup(Call call, ManagedObjectReference group) {
         ManagedObjectReference internal = internal(call.site(), group,
               com.vmware.vim.binding.dr.replication.ProtectionGroup.class);
         if (internal == null) {
            throw fault(new ProtectionGroupNotFound(), "No protection group " + group);
         }
         return internal;
      }

      static ManagedObjectReference folder(Call call, ManagedObjectReference folder) {
         ManagedObjectReference internal = internal(call.site(), folder, com.vmware.vim.binding.dr.Folder.class);
         if (internal == null) {
            throw fault(new InvalidArgument(), "No folder " + folder);
         }
         return internal;
      }

      /** Creates a group of the type in the folder (on this site, its protected one) and its public task. */
      static ManagedObjectReference create(Call call, ManagedObjectReference folder, String name, String description,
            String type, com.vmware.vim.binding.dr.replication.ProtectionGroup.ReplicationProviderGroupSettings
            providerSettings) {
         VmProtectionGroup.Settings settings = new VmProtectionGroup.Settings();
         settings.name = name;
         settings.description = description;
         settings.providerSettings = providerSettings;
         ManagedObjectReference task = new SrmReplication.Manager().createVmProtectionGroup(call.on(manager(call)),
               folder(call, folder), settings, provider(call, type), remoteSite(call.store(), call.site()));
         ManagedObjectReference[] tasks = {task};
         return task(call, "SrmCreateProtectionGroupTask", tasks,
               "result", (Supplier<TaskInfo>) () -> infos(call.store(), tasks)[0],
               "protectionGroup", (Supplier<ManagedObjectReference>) () -> publicRef(GROUP,
                     (ManagedObjectReference) infos(call.store(), tasks)[0].getResult()));
      }

      /** The protected VM of the group that protects the VM (of the group's protected site), or null. */
      static ManagedObjectReference protectedVm(Call call, ManagedObjectReference group, ManagedObjectReference vm) {
         return Arrays.stream(refs(call.store(), group, "protectedVm"))
               .filter(pvm -> vm.getValue().equals(((ProtectedVm.VmInfo) call.store().get(pvm, "vmInfo")).vm
                     .getValue())).findFirst().orElse(null);
      }

      /** The datastores the (internal) array pair replicates. */
      static List<ManagedObjectReference> replicated(Call call, ManagedObjectReference pair) {
         ReplicatedDatastore[] datastores = (ReplicatedDatastore[]) call.store().get(pair, "replicatedDatastore");
         return Arrays.stream(datastores == null ? new ReplicatedDatastore[0] : datastores).map(d -> d.datastore)
               .collect(Collectors.toList());
      }

      /** The datastores of an array-based group (none for the others). */
      static List<ManagedObjectReference> datastores(Call call, ManagedObjectReference group) {
         Object abr = Store.member(call.store().get(group, "settings"), "providerSettings");
         return abr instanceof com.vmware.vim.binding.dr.storageProvider.GroupSettings
               ? Arrays.asList(((com.vmware.vim.binding.dr.storageProvider.GroupSettings) abr).datastore)
               : new ArrayList<>();
      }

      /** A copy of the group's settings, to change. */
      static VmProtectionGroup.Settings settings(Call call, ManagedObjectReference group) {
         return (VmProtectionGroup.Settings) ((VmProtectionGroup.Settings) call.store().get(group, "settings")).clone();
      }

      /** Gives the group (of its protected site) and its peer the settings, waiting for the change to end. */
      static void reconfigure(Call call, ManagedObjectReference group, VmProtectionGroup.Settings settings) {
         await(call.store(), new SrmReplication.VmGroups().reconfigure(call.on(group), settings));
      }

      /** The public state of an internal one. */
      static ProtectionGroup.ProtectionState state(Enum<?> state) {
         for (ProtectionGroup.ProtectionState value : ProtectionGroup.ProtectionState.values()) {
            if (value.name().equals(state.name())) {
               return value;
            }
         }
         return state.name().equals("deactivated") ? ProtectionGroup.ProtectionState.failedOver
               : SrmReplication.onProtectedSite(state) ? ProtectionGroup.ProtectionState.ready
                     : ProtectionGroup.ProtectionState.shadowing;
      }
   }

   /**
    * Folders of groups and of plans: the handler of both public folder types, over the folders of
    * the internal API (name, childEntity, peer.folder; parentEntity of what they hold).
    */
   public static final class Folders {
      public String getName(Call call) {
         return (String) call.store().get(folder(call), "name");
      }

      public ManagedObjectReference[] listChildProtectionGroupFolders(Call call) {
         return children(call, com.vmware.vim.binding.dr.Folder.class, GROUP_FOLDER);
      }

      public ManagedObjectReference[] listChildProtectionGroups(Call call) {
         return children(call, com.vmware.vim.binding.dr.replication.ProtectionGroup.class, GROUP);
      }

      public ManagedObjectReference[] listChildRecoveryPlanFolders(Call call) {
         return children(call, com.vmware.vim.binding.dr.Folder.class, PLAN_FOLDER);
      }

      public ManagedObjectReference[] listChildRecoveryPlans(Call call) {
         return children(call, com.vmware.vim.binding.dr.recovery.RecoveryPlan.class, PLAN);
      }

      /** The entity's peer on the paired site: of a folder, a plan or a group. */
      static ManagedObjectReference peer(Store store, ManagedObjectReference entity) {
         Object peer = store.get(entity, "peer");
         return peer instanceof com.vmware.vim.binding.dr.Folder.Peer
               ? ((com.vmware.vim.binding.dr.Folder.Peer) peer).folder
               : peer instanceof com.vmware.vim.binding.dr.recovery.RecoveryPlan.Peer
                     ? ((com.vmware.vim.binding.dr.recovery.RecoveryPlan.Peer) peer).plan
                     : (ManagedObjectReference) Store.member(store.get(entity, "peerBasicInfo"), "group");
      }

      /** Moves the entity (group or folder) and its peer on the paired site into the folder and its peer. */
      static void move(Site site, ManagedObjectReference entity, ManagedObjectReference folder) {
         for (ManagedObjectReference f = folder; f != null; f = (ManagedObjectReference) site.store().get(f,
               "parentEntity")) {
            if (f.equals(entity)) {
               throw fault(new InvalidArgument(),
                     "A folder cannot move into itself.");
            }
         }
         Site[] sites = {site, SrmStorage.peer(site)};
         ManagedObjectReference[] entities = {entity, peer(site.store(), entity)};
         ManagedObjectReference[] folders = {folder, peer(site.store(), folder)};
         for (int i = 0; i < 2; i++) {
            Store store = sites[i].store();
            store.removeFrom((ManagedObjectReference) store.get(entities[i], "parentEntity"), "childEntity",
                  entities[i]);
            store.append(folders[i], "childEntity", entities[i]);
            store.set(entities[i], "parentEntity", folders[i]);
         }
      }

      /** The folder the call is made on. */
      static ManagedObjectReference folder(Call call) {
         return self(call, com.vmware.vim.binding.dr.Folder.class);
      }

      /** The folder's children of the internal type, under the public type. */
      static ManagedObjectReference[] children(Call call, Class<?> type, String publicType) {
         return publicRefs(publicType, Arrays.stream(refs(call.store(), folder(call), "childEntity"))
               .filter(c -> type.isAssignableFrom(call.site().typeClass(c.getType())))
               .toArray(ManagedObjectReference[]::new));
      }

      /** Creates a folder of the name in the folder of the call, with its peer, as SrmImpex does: a public task. */
      public ManagedObjectReference createFolder(Call call, String name) {
         if (name != null && name.length() > MAX_NAME) {
            throw fault(new StringArgumentTooLong(), "A folder name has at most " + MAX_NAME + " characters.");
         }
         return publicTask(call, new SrmImpex.Folders().createFolder(call.on(folder(call)), name));
      }

      public ManagedObjectReference moveFolder(Call call, ManagedObjectReference destination) {
         ManagedObjectReference folder = folder(call);
         ManagedObjectReference target = Groups.folder(call, destination);
         return work(call, () -> {
            move(call.site(), folder, target);
            return null;
         });
      }

      /** Removes the empty folder (not a root) and its peer. */
      public ManagedObjectReference destroyFolder(Call call) {
         ManagedObjectReference folder = folder(call);
         return work(call, () -> {
            Store store = call.store();
            if (store.ref(Srm.INSTANCE).equals(store.get(folder, "parentEntity"))
                  || refs(store, folder, "childEntity").length > 0) {
               throw fault(new InvalidState(), "Only an empty folder below the root can be destroyed.");
            }
            Site[] sites = {call.site(), SrmStorage.peer(call.site())};
            ManagedObjectReference[] folders = {folder, peer(store, folder)};
            for (int i = 0; i < 2; i++) {
               sites[i].store().removeFrom((ManagedObjectReference) sites[i].store().get(folders[i], "parentEntity"),
                     "childEntity", folders[i]);
               sites[i].store().remove(folders[i]);
            }
            return null;
         });
      }

   }

   /** What the plan handlers share: the internal recovery manager, plans and their VMs' settings. */
   static final class Plans {
      /** The internal states of each public one (by its ordinal) that are not ready or running. */
      private static final RecoveryState[][] STATES = {
         {}, {}, {RecoveryState.failoverIncomplete, RecoveryState.failoverInterrupted},
         {RecoveryState.testComplete, RecoveryState.testInterrupted, RecoveryState.cleanupIncomplete,
            RecoveryState.cleanupInterrupted},
         {RecoveryState.failedOver},
         {RecoveryState.reprotectIncomplete, RecoveryState.reprotectInterrupted, RecoveryState.peerReprotectIncomplete,
            RecoveryState.peerFailedOver}};

      private Plans() {
      }

      static ManagedObjectReference manager(Call call) {
         return Srm.content(call.site()).getRecoveryManager();
      }

      static SrmRecovery.Manager internalManager(Call call) {
         return (SrmRecovery.Manager) call.site().handler(RecoveryManager.class);
      }

      /** The internal plan of the reference (the call's object when null), else RecoveryPlanNotFound. */
      static ManagedObjectReference plan(Call call, ManagedObjectReference ref) {
         ManagedObjectReference plan = internal(call.site(), ref == null ? call.self() : ref,
               com.vmware.vim.binding.dr.recovery.RecoveryPlan.class);
         if (plan == null) {
            throw fault(new RecoveryPlanNotFound(), "No recovery plan " + ref);
         }
         return plan;
      }

      static com.vmware.vim.binding.dr.recovery.RecoveryPlan.Info info(Call call, ManagedObjectReference plan) {
         return (com.vmware.vim.binding.dr.recovery.RecoveryPlan.Info) call.store().get(plan, "info");
      }

      static ManagedObjectReference[] groups(Call call, ManagedObjectReference plan) {
         return ((com.vmware.vim.binding.dr.recovery.RecoveryPlan.SiteSettings) call.store().get(plan,
               "localSettings")).protectionGroups;
      }

      /** Where the plan runs from: where its groups are recovered to. */
      static RecoveryPlan.RecoveryPlanLocation location(Call call, ManagedObjectReference plan) {
         ManagedObjectReference[] groups = groups(call, plan);
         return groups.length == 0 ? RecoveryPlan.RecoveryPlanLocation.unknownLocationNoPgs : Arrays.stream(groups)
               .anyMatch(g -> SrmReplication.onProtectedSite((Enum<?>) call.store().get(g, "state")))
                     ? RecoveryPlan.RecoveryPlanLocation.notLocalToRecoverySite
                     : RecoveryPlan.RecoveryPlanLocation.localToRecoverySite;
      }

      /** The public state of an internal one. */
      static RecoveryPlan.RecoveryState state(RecoveryState state) {
         if (state.name().endsWith("InProgress") || state.name().endsWith("Initiated")) {
            return RecoveryPlan.RecoveryState.running;
         }
         for (int i = 2; i < STATES.length; i++) {
            if (Arrays.asList(STATES[i]).contains(state)) {
               return RecoveryPlan.RecoveryState.values()[i];
            }
         }
         return RecoveryPlan.RecoveryState.ready;
      }

      /**
       * The call on the plan at its recovery site: here, or at the paired site, which the session must
       * have logged in to.
       */
      static Call recoverySite(Call call, ManagedObjectReference plan) {
         if (location(call, plan) != RecoveryPlan.RecoveryPlanLocation.notLocalToRecoverySite) {
            return call.on(plan);
         }
         loggedInRemoteSite(call);
         return call.at(SrmStorage.peer(call.site()), Folders.peer(call.store(), plan));
      }

      /** Changes the plan by the spec (of the internal manager), waiting for the change to end. */
      static void reconfigure(Call call, ManagedObjectReference plan, RecoveryPlanSpec spec) {
         await(call.store(), internalManager(call).reconfigurePlan(call, plan, spec));
      }

      /** The spec of the side of the plan that holds its test networks: the recovery site. */
      static RecoveryPlanSpec testNetworks(Call call, ManagedObjectReference plan, RecoveryPlanSpec.SiteSpec side) {
         RecoveryPlanSpec spec = new RecoveryPlanSpec();
         if (location(call, plan) == RecoveryPlan.RecoveryPlanLocation.notLocalToRecoverySite) {
            spec.remoteSettings = side;
         } else {
            spec.localSettings = side;
         }
         return spec;
      }

      /** The identity the plans know the VM by: of the protected VM that is it, or whose placeholder it is. */
      static String identity(Call call, ManagedObjectReference plan, ManagedObjectReference vm) {
         Store store = call.store();
         for (ManagedObjectReference group : groups(call, plan)) {
            for (ManagedObjectReference pvm : refs(store, group, "protectedVm")) {
               Object placeholder = store.read(pvm, "placeholderVmInfo.vm");
               if (vm.getValue().equals(((ManagedObjectReference) store.read(pvm, "vmInfo.vm")).getValue())
                     || placeholder != null
                           && vm.getValue().equals(((ManagedObjectReference) placeholder).getValue())) {
                  return (String) store.get(pvm, "drVmIdentity");
               }
            }
         }
         throw fault(new VmNotFoundInRecoveryPlan(), "The plan does not recover " + vm.getValue() + ".");
      }

      /** The VM's internal settings in the plan. */
      static VmRecoverySettings settings(Call call, ManagedObjectReference plan, String identity) {
         return ((SrmRecovery.Settings) call.site().handler(RecoverySettingsRepository.class))
               .retrievePlanRecoverySettings(plan, new String[] {identity})[0].settings;
      }
   }

   /** Recovery settings of the public API from and to the internal ones. */
   static final class Settings {
      private Settings() {
      }

      static RecoverySettings settings(VmRecoverySettings settings, String protectedSite, String recoverySite) {
         RecoverySettings result = new RecoverySettings();
         result.recoveryPriority = RecoverySettings.RecoveryPriority.values()[Arrays.binarySearch(
               SrmRecovery.PRIORITIES, settings.recoveryPriority)].name();
         result.finalPowerState = settings.finalPowerState;
         result.prePowerOnCallouts = callouts(settings.prePowerOnCallouts);
         result.postPowerOnCallouts = callouts(settings.postPowerOnCallouts);
         List<VmIpCustomization.IpCustomizationSpecMapping> mappings = new ArrayList<>();
         String[] sites = {protectedSite, recoverySite};
         NicInfo[][] nics = {settings.localNetworkInfo, settings.remoteNetworkInfo};
         for (int i = 0; i < 2; i++) {
            if (nics[i] != null && nics[i].length > 0) {
               VmIpCustomization.IpCustomizationSpecMapping mapping =
                     new VmIpCustomization.IpCustomizationSpecMapping();
               mapping.siteUuid = sites[i];
               mapping.ipCustomizationSpec = new VmIpCustomization.IpCustomizationSpec();
               mapping.ipCustomizationSpec.nicCustomizationSpecs = Arrays.stream(nics[i]).map(Settings::nic)
                     .toArray(VmIpCustomization.NicCustomizationSpec[]::new);
               mapping.ipCustomizationSpec.dnsSuffixes = nics[i][0].dnsSuffixes;
               mappings.add(mapping);
            }
         }
         result.vmIpCustomizationData = new VmIpCustomization(
               mappings.toArray(new VmIpCustomization.IpCustomizationSpecMapping[0]), settings.useIPSubnetMapping);
         return result;
      }

      /** The internal settings with the changes of the public ones. */
      static VmRecoverySettings settings(VmRecoverySettings old, RecoverySettings settings, String protectedSite) {
         VmRecoverySettings result = (VmRecoverySettings) old.clone();
         if (settings.recoveryPriority != null) {
            result.recoveryPriority = SrmRecovery.PRIORITIES[
                  RecoverySettings.RecoveryPriority.valueOf(settings.recoveryPriority).ordinal()];
         }
         result.finalPowerState = settings.finalPowerState != null ? settings.finalPowerState : old.finalPowerState;
         result.prePowerOnCallouts = internalCallouts(settings.prePowerOnCallouts);
         result.postPowerOnCallouts = internalCallouts(settings.postPowerOnCallouts);
         VmIpCustomization ip = settings.vmIpCustomizationData;
         if (ip != null) {
            result.useIPSubnetMapping = ip.useIpSubnetMapping;
            result.localNetworkInfo = new NicInfo[0];
            result.remoteNetworkInfo = new NicInfo[0];
            for (VmIpCustomization.IpCustomizationSpecMapping mapping : ip.ipCustomizationMappings == null
                  ? new VmIpCustomization.IpCustomizationSpecMapping[0] : ip.ipCustomizationMappings) {
               NicInfo[] nics = Arrays.stream(mapping.ipCustomizationSpec.nicCustomizationSpecs)
                     .map(n -> nic(n, mapping.ipCustomizationSpec.dnsSuffixes)).toArray(NicInfo[]::new);
               if (mapping.siteUuid.equals(protectedSite)) {
                  result.localNetworkInfo = nics;
               } else {
                  result.remoteNetworkInfo = nics;
               }
            }
            result.customizeIpSettings = result.localNetworkInfo.length + result.remoteNetworkInfo.length > 0;
         }
         return result;
      }

      private static Callout[] callouts(com.vmware.vim.binding.dr.recovery.Callout[] callouts) {
         return Arrays.stream(callouts == null ? new com.vmware.vim.binding.dr.recovery.Callout[0] : callouts)
               .map(c -> c instanceof com.vmware.vim.binding.dr.recovery.Command
                     ? new Command(c.description, c.uuid, ((com.vmware.vim.binding.dr.recovery.Command) c).command,
                           ((com.vmware.vim.binding.dr.recovery.Command) c).timeout,
                           ((com.vmware.vim.binding.dr.recovery.Command) c).runInRecoveredVm)
                     : new Prompt(c.description, c.uuid, ((com.vmware.vim.binding.dr.recovery.Prompt) c).promptText))
               .toArray(Callout[]::new);
      }

      private static com.vmware.vim.binding.dr.recovery.Callout[] internalCallouts(Callout[] callouts) {
         return Arrays.stream(callouts == null ? new Callout[0] : callouts)
               .map(c -> c instanceof Command
                     ? new com.vmware.vim.binding.dr.recovery.Command(c.description, c.uuid, ((Command) c).command,
                           ((Command) c).timeout, ((Command) c).runInRecoveredVm)
                     : new com.vmware.vim.binding.dr.recovery.Prompt(c.description, c.uuid, ((Prompt) c).promptText))
               .toArray(com.vmware.vim.binding.dr.recovery.Callout[]::new);
      }

      /** A NIC's customization: one IPv4 and one IPv6 address spec (static when the NIC has one). */
      private static VmIpCustomization.NicCustomizationSpec nic(NicInfo nic) {
         IPSettings ip = nic.ipSettings == null ? new IPSettings() : nic.ipSettings;
         boolean windows = ip.primaryWINS != null || ip.secondaryWINS != null;
         VmIpCustomization.NicCustomizationSpec spec = windows ? new VmIpCustomization.WindowsNicCustomizationSpec()
               : new VmIpCustomization.NicCustomizationSpec();
         if (windows) {
            ((VmIpCustomization.WindowsNicCustomizationSpec) spec).wins = Arrays.stream(new String[] {ip.primaryWINS,
               ip.secondaryWINS}).filter(w -> w != null).toArray(String[]::new);
         }
         spec.deviceId = nic.deviceId;
         spec.dnsServerList = ip.dnsServerList;
         spec.ipV4AddressSpecs = new VmIpCustomization.IpV4AddressSpec[] {new VmIpCustomization.IpV4AddressSpec()};
         if (ip.ip instanceof FixedIp) {
            VmIpCustomization.IpV4AddressInfo v4 = new VmIpCustomization.IpV4AddressInfo();
            v4.address = ((FixedIp) ip.ip).ipAddress;
            v4.subnetMask = ip.subnetMask;
            v4.gateways = ip.gateway;
            spec.ipV4AddressSpecs[0].staticAddressInfo = v4;
         }
         spec.ipV6AddressSpecs = new VmIpCustomization.IpV6AddressSpec[] {new VmIpCustomization.IpV6AddressSpec()};
         if (ip.ipV6Spec != null && ip.ipV6Spec.ip != null && ip.ipV6Spec.ip.length > 0
               && ip.ipV6Spec.ip[0] instanceof FixedIpV6) {
            VmIpCustomization.IpV6AddressInfo v6 = new VmIpCustomization.IpV6AddressInfo();
            v6.address = ((FixedIpV6) ip.ipV6Spec.ip[0]).ipAddress;
            v6.subnetPrefixLength = ((FixedIpV6) ip.ipV6Spec.ip[0]).subnetMask;
            v6.gateways = ip.ipV6Spec.gateway;
            spec.ipV6AddressSpecs[0].staticAddressInfo = v6;
         }
         return spec;
      }

      private static NicInfo nic(VmIpCustomization.NicCustomizationSpec spec, String[] dnsSuffixes) {
         NicInfo nic = new NicInfo();
         nic.deviceId = spec.deviceId;
         nic.dnsSuffixes = dnsSuffixes;
         IPSettings ip = new IPSettings();
         ip.dnsServerList = spec.dnsServerList;
         VmIpCustomization.IpV4AddressInfo v4 = spec.ipV4AddressSpecs == null || spec.ipV4AddressSpecs.length == 0
               ? null : spec.ipV4AddressSpecs[0].staticAddressInfo;
         if (v4 != null) {
            FixedIp fixed = new FixedIp();
            fixed.ipAddress = v4.address;
            ip.ip = fixed;
            ip.subnetMask = v4.subnetMask;
            ip.gateway = v4.gateways;
         }
         VmIpCustomization.IpV6AddressInfo v6 = spec.ipV6AddressSpecs == null || spec.ipV6AddressSpecs.length == 0
               ? null : spec.ipV6AddressSpecs[0].staticAddressInfo;
         if (v6 != null) {
            FixedIpV6 fixed = new FixedIpV6();
            fixed.ipAddress = v6.address;
            fixed.subnetMask = v6.subnetPrefixLength;
            ip.ipV6Spec = new IPSettings.IpV6AddressSpec();
            ip.ipV6Spec.ip = new FixedIpV6[] {fixed};
            ip.ipV6Spec.gateway = v6.gateways;
         }
         String[] wins = spec instanceof VmIpCustomization.WindowsNicCustomizationSpec
               ? ((VmIpCustomization.WindowsNicCustomizationSpec) spec).wins : null;
         ip.primaryWINS = wins != null && wins.length > 0 ? wins[0] : null;
         ip.secondaryWINS = wins != null && wins.length > 1 ? wins[1] : null;
         nic.ipSettings = ip;
         return nic;
      }
   }

   public static final class Instance {
      /** Opens a session for the site's user, given its password. */
      @SessionFree
      public void login(Call call, String username, String password, String locale) {
         // Only the site's one configured user is accepted, with the name compared
         // case-insensitively and the password matched exactly, and the locale is ignored; the
         // real SRM checks the credentials through the vCenter Single Sign-On it is registered
         // with.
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
         // The locale argument is ignored here as well, while the real server keeps it for the
         // session.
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

      /** The SRM's licence (SrmSites): used by the VMs the groups protect at this site. */
      public LicenseInfo getLicenseInfo(Call call) {
         Store store = call.store();
         LicenseInfo license = (LicenseInfo) ((LicenseInfo) store.get(Srm.INSTANCE, SrmSites.LICENSE)).clone();
         license.setExpiryDays((int) ChronoUnit.DAYS.between(Instant.now(), license.getExpiryDate().toInstant()));
         license.setUsed((int) Arrays.stream(refs(store, Groups.manager(call), "protectionGroup"))
               .filter(group -> SrmReplication.onProtectedSite((Enum<?>) store.get(group, "state")))
               .mapToLong(group -> refs(store, group, "protectedVm").length).sum());
         return license;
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
      public ManagedObjectReference[] listProtectionGroups(Call call) {
         return publicRefs(GROUP, refs(call.store(), Groups.manager(call), "protectionGroup"));
      }

      public ManagedObjectReference getProtectionGroupRootFolder(Call call) {
         return publicRef(GROUP_FOLDER, (ManagedObjectReference) call.store().get(Groups.manager(call),
               "protectionGroupFolder"));
      }

      /** The datastores that the site's enabled array pairs replicate (once discovered) and no group holds. */
      public ManagedObjectReference[] listUnassignedReplicatedDatastores(Call call) {
         List<ManagedObjectReference> result = new ArrayList<>();
         Storages.pairs(call).forEach(pair -> result.addAll(Groups.replicated(call, pair)));
         Arrays.stream(refs(call.store(), Groups.manager(call), "protectionGroup"))
               .forEach(group -> result.removeAll(Groups.datastores(call, group)));
         return result.toArray(new ManagedObjectReference[0]);
      }

      /** The replicated VMs of the type that no group of the site holds (only "vr": the HMS-replicated ones). */
      public ManagedObjectReference[] listUnassignedReplicatedVms(Call call, String replicationType) {
         if (!"vr".equals(replicationType)) {
            throw fault(new InvalidArgument(),
                  "No unassigned VMs of replication type " + replicationType + ".");
         }
         return Arrays.stream(new SrmReplication.Hbr().getUnprotectedVmInfo(call.on(Groups.provider(call, "vr")), 0,
               Integer.MAX_VALUE, null)).map(info -> info.vm).toArray(ManagedObjectReference[]::new);
      }

      /** A group of the datastores, which one enabled array pair must replicate. */
      public ManagedObjectReference createAbrProtectionGroup(Call call, ManagedObjectReference folder, String name,
            String description, ManagedObjectReference[] datastores) {
         com.vmware.vim.binding.dr.storageProvider.GroupSettings abr =
               new com.vmware.vim.binding.dr.storageProvider.GroupSettings();
         abr.datastore = datastores;
         abr.array = Storages.pairs(call).stream().filter(pair -> Groups.replicated(call, pair).containsAll(
               Arrays.asList(datastores))).findFirst().orElseThrow(() -> fault(new InvalidArgument(),
                     "No enabled array pair replicates all the datastores."));
         return Groups.create(call, folder, name, description, "san", abr);
      }

      public ManagedObjectReference createVvolProtectionGroup(Call call, ManagedObjectReference folder, String name,
            String description, ReplicationGroupId[] replicationGroups) {
         com.vmware.vim.binding.dr.vvolProvider.GroupSettings vvol =
               new com.vmware.vim.binding.dr.vvolProvider.GroupSettings();
         vvol.replicationGroups = replicationGroups;
         return Groups.create(call, folder, name, description, "vvol", vvol);
      }

      public ManagedObjectReference createHbrProtectionGroup2(Call call, ManagedObjectReference folder, String name,
            String description, ManagedObjectReference[] vms) {
         GroupSettings hbr = new GroupSettings();
         hbr.associatedVm = vms;
         return Groups.create(call, folder, name, description, "vr", hbr);
      }

      /** Removes the group (of its protected site) and its peer; refused while it protects VMs. */
      public ManagedObjectReference removeProtectionGroup(Call call, ManagedObjectReference group) {
         ManagedObjectReference internal = internal(call.site(), group, com.vmware.vim.binding.dr.replication
               .ProtectionGroup.class);
         if (internal == null) {
            throw fault(new InvalidArgument(), "No protection group " + group);
         }
         if (refs(call.store(), internal, "protectedVm").length > 0) {
            throw fault(new ProtectionGroupNotEmpty(), "The protection group protects VMs.");
         }
         ReplicationManager.GroupAndVmsTasks tasks = new SrmReplication.Manager().unprotectAndRemoveProtectionGroup(
               call.on(Groups.manager(call)), internal);
         ManagedObjectReference[] all = {tasks.groupTask};
         return task(call, "SrmRemoveProtectionGroupTask", all, "result", (Supplier<TaskInfo[]>) () ->
               infos(call.store(), all));
      }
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

   public static final class ProtectionGroups {
      public ProtectionGroup.Info getInfo(Call call) {
         ManagedObjectReference group = Groups.group(call);
         ProtectionGroup.Info info = new ProtectionGroup.Info();
         info.name = ((com.vmware.vim.binding.dr.replication.ProtectionGroup.Settings) call.store().get(group,
               "basicSettings")).name;
         info.type = Groups.type(call, group);
         return info;
      }

      public String getOperationalLocation(Call call) {
         return (SrmReplication.onProtectedSite((Enum<?>) call.store().get(Groups.group(call), "state"))
               ? ProtectionGroup.OperationalLocation.inProtectedSite
               : ProtectionGroup.OperationalLocation.inRecoverySite).name();
      }

      public ProtectionGroup.ProtectionState getProtectionState(Call call) {
         return Groups.state((Enum<?>) call.store().get(Groups.group(call), "state"));
      }

      public ManagedObjectReference getParentFolder(Call call) {
         return publicRef(GROUP_FOLDER, (ManagedObjectReference) call.store().get(Groups.group(call), "parentEntity"));
      }

      /** The protected VMs, named at both sites by the VM of the protected site (as getPlaceholderVmInfo takes it). */
      public ProtectionGroup.ProtectedVm[] listProtectedVms(Call call) {
         Store store = call.store();
         return Arrays.stream(refs(store, Groups.group(call), "protectedVm")).map(pvm -> {
            ProtectedVm.VmInfo vmInfo = (ProtectedVm.VmInfo) store.get(pvm, "vmInfo");
            Enum<?> state = (Enum<?>) store.get(pvm, "state");
            ProtectedVm.PlaceholderVmInfo placeholder = (ProtectedVm.PlaceholderVmInfo) store.get(pvm,
                  "placeholderVmInfo");
            ProtectionGroup.ProtectedVm result = new ProtectionGroup.ProtectedVm();
            result.vm = vmInfo.vm;
            result.vmName = vmInfo.name;
            result.state = Groups.state(state);
            result.faults = placeholder == null || placeholder.placeholderCreationFault == null ? null
                  : new Exception[] {placeholder.placeholderCreationFault};
            return result;
         }).toArray(ProtectionGroup.ProtectedVm[]::new);
      }

      /** Configured: each protected VM has its placeholder (no creation fault). */
      public boolean checkConfigured(Call call) {
         return Arrays.stream(refs(call.store(), Groups.group(call), "protectedVm")).allMatch(pvm -> {
            ProtectedVm.PlaceholderVmInfo placeholder = (ProtectedVm.PlaceholderVmInfo) call.store().get(pvm,
                  "placeholderVmInfo");
            return placeholder != null && placeholder.placeholderCreationFault == null;
         });
      }

      public ProtectionGroup.PlaceholderVmInfo getPlaceholderVmInfo(Call call, ProtectionGroup.ProtectedVm vm) {
         ManagedObjectReference pvm = vm == null || vm.vm == null ? null : Groups.protectedVm(call, Groups.group(call), vm.vm);
         if (pvm == null) {
            throw fault(new InvalidArgument(), "The group does not protect " + (vm == null ? null : vm.vm) + ".");
         }
         ProtectedVm.PlaceholderVmInfo placeholder = (ProtectedVm.PlaceholderVmInfo) call.store().get(pvm,
               "placeholderVmInfo");
         ProtectionGroup.PlaceholderVmInfo info = new ProtectionGroup.PlaceholderVmInfo();
         info.placeholderCreationFault = placeholder == null ? null : placeholder.placeholderCreationFault;
         info.repairNeeded = placeholder != null && placeholder.repairNeeded;
         return info;
      }

      /** The datastores of an array-based group (none for the others). */
      public ManagedObjectReference[] listProtectedDatastores(Call call) {
         return Groups.datastores(call, Groups.group(call)).toArray(new ManagedObjectReference[0]);
      }

      /** Adds datastores that the array-based group's pair replicates and no other group holds. */
      public void addDatastores(Call call, ManagedObjectReference[] datastores) {
         changeDatastores(call, datastores, true);
      }

      /** Removes datastores of the array-based group; refused while it protects VMs on them. */
      public void removeDatastores(Call call, ManagedObjectReference[] datastores) {
         changeDatastores(call, datastores, false);
      }

      /** The replication groups of a vVol group and their VMs that it does not protect. */
      public GroupDetails getVvolGroupDetails(Call call) {
         Object details = call.store().get(Groups.group(call), "providerDetails");
         if (!(details instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails)) {
            throw fault(new InvalidState(), "The group is no vvol group.");
         }
         com.vmware.vim.binding.dr.vvolProvider.GroupDetails vvol =
               (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) details;
         GroupDetails result = new GroupDetails();
         result.setReplicationGroups(VvolReplications.groups(vvol.replicationGroups));
         result.setUnprotectedVms(VvolReplications.vms(vvol.unprotectedVms));
         return result;
      }

      private static void changeDatastores(Call call, ManagedObjectReference[] datastores, boolean add) {
         ManagedObjectReference group = Groups.group(call);
         VmProtectionGroup.Settings settings = Groups.settings(call, group);
         if (!(settings.providerSettings instanceof com.vmware.vim.binding.dr.storageProvider.GroupSettings)) {
            throw fault(new NotSupported(), "The group is no san group.");
         }
         com.vmware.vim.binding.dr.storageProvider.GroupSettings abr =
               (com.vmware.vim.binding.dr.storageProvider.GroupSettings) ((com.vmware.vim.binding.dr.storageProvider
                     .GroupSettings) settings.providerSettings).clone();
         Set<ManagedObjectReference> held = new LinkedHashSet<>(Arrays.asList(abr.datastore));
         List<ManagedObjectReference> replicated = Groups.replicated(call, abr.array);
         for (ManagedObjectReference ds : datastores) {
            ManagedObjectReference datastore = call.store().ref(ds);
            if (add && (!replicated.contains(datastore) || Arrays.stream(refs(call.store(), Groups.manager(call),
                  "protectionGroup")).anyMatch(g -> Groups.datastores(call, g).contains(datastore)))) {
               throw fault(new InvalidArgument(), ds.getValue() + " is not replicated by the group's array pair or is "
                     + "in a group.");
            }
            if (!add && Arrays.stream(refs(call.store(), group, "protectedVm")).anyMatch(pvm -> Arrays.asList(refs(
                  call.store(), (ManagedObjectReference) call.store().read(pvm, "vmInfo.vm"), "datastore"))
                  .contains(datastore))) {
               throw fault(new InvalidState(), "The group protects VMs on " + ds.getValue() + ".");
            }
            if (add ? !held.add(datastore) : !held.remove(datastore)) {
               throw fault(new InvalidArgument(), (add ? "The group holds " : "The group does not hold ")
                     + ds.getValue() + ".");
            }
         }
         abr.datastore = held.toArray(new ManagedObjectReference[0]);
         settings.providerSettings = abr;
         Groups.reconfigure(call, group, settings);
      }

      /** The plans of the site that hold the group. */
      public ManagedObjectReference[] listRecoveryPlans(Call call) {
         ManagedObjectReference group = Groups.group(call);
         return publicRefs(PLAN, Arrays.stream(refs(call.store(), Plans.manager(call), "plans"))
               .filter(plan -> Arrays.asList(Plans.groups(call, plan)).contains(group))
               .toArray(ManagedObjectReference[]::new));
      }

      public ManagedObjectReference[] listAssociatedVms(Call call) {
         Object hbr = Store.member(call.store().get(Groups.group(call), "settings"), "providerSettings");
         return hbr instanceof GroupSettings ? ((GroupSettings) hbr).associatedVm : new ManagedObjectReference[0];
      }

      /**
       * Per VM: isProtected when a group of the site protects it, needsConfiguration when the inventory
       * mappings leave its placeholder without a place, else canBeProtected; VMs the group cannot
       * protect are refused.
       */
      public ProtectionGroup.VmProtectionInfo[] queryVmProtection(Call call, ManagedObjectReference[] vms) {
         ManagedObjectReference group = Groups.group(call);
         VmProtectionGroup.VmMirrorOptionResult[] options = (VmProtectionGroup.VmMirrorOptionResult[]) await(
               call.store(), new SrmReplication.VmGroups().queryVmMirrorOptions(call.on(group), vms));
         return Arrays.stream(options).map(option -> {
            if (option.value == null) {
               throw fault(new InvalidArgument(),
                     "The group cannot protect " + option.key.getValue() + ".");
            }
            ProtectionGroup.VmProtectionInfo info = new ProtectionGroup.VmProtectionInfo();
            info.vm = option.key;
            info.status = SrmReplication.protectingGroup(call.store(), Groups.manager(call),
                  call.store().ref(option.key)) != null
                  ? ProtectionGroup.VmProtectionInfo.ProtectionStatus.isProtected : option.faults != null
                        ? ProtectionGroup.VmProtectionInfo.ProtectionStatus.needsConfiguration
                        : ProtectionGroup.VmProtectionInfo.ProtectionStatus.canBeProtected;
            return info;
         }).toArray(ProtectionGroup.VmProtectionInfo[]::new);
      }

      /** Protects the VMs (placeholders on the paired site, which the session must have logged in to). */
      public ManagedObjectReference protectVms(Call call, ProtectionGroup.VmProtectionSpec[] specs) {
         loggedInRemoteSite(call);
         VmProtectionGroup.VmProtectionSpec[] internal = Arrays.stream(specs).map(ProtectionGroups::spec)
               .toArray(VmProtectionGroup.VmProtectionSpec[]::new);
         ManagedObjectReference[] tasks = Arrays.stream(new SrmReplication.VmGroups().protectVms(
               call.on(Groups.group(call)), internal)).map(t -> t.task).toArray(ManagedObjectReference[]::new);
         return task(call, "SrmProtectionTask", tasks, "result", (Supplier<TaskInfo[]>) () -> infos(call.store(),
               tasks));
      }

      public ManagedObjectReference unprotectVms(Call call, ManagedObjectReference[] vms) {
         ManagedObjectReference group = Groups.group(call);
         ManagedObjectReference[] protectedVms = Arrays.stream(vms).map(vm -> {
            ManagedObjectReference pvm = Groups.protectedVm(call, group, vm);
            if (pvm == null) {
               throw fault(new InvalidArgument(),
                     "The group does not protect " + vm.getValue() + ".");
            }
            return pvm;
         }).toArray(ManagedObjectReference[]::new);
         ManagedObjectReference[] tasks = Arrays.stream(new SrmReplication.VmGroups().unprotectVms(call.on(group),
               protectedVms)).map(t -> t.task).toArray(ManagedObjectReference[]::new);
         return task(call, "SrmProtectionTask", tasks, "result", (Supplier<TaskInfo[]>) () -> infos(call.store(),
               tasks));
      }

      public void associateVms(Call call, ManagedObjectReference[] vms) {
         associate(call, vms, true);
      }

      /** Refused for VMs the group protects. */
      public void unassociateVms(Call call, ManagedObjectReference[] vms) {
         associate(call, vms, false);
      }

      /** Moves the group (of its protected site) and its peer to the folder and its peer. */
      public ManagedObjectReference moveGroup(Call call, ManagedObjectReference folder) {
         ManagedObjectReference group = Groups.group(call);
         ManagedObjectReference target = Groups.folder(call, folder);
         return work(call, () -> {
            Folders.move(call.site(), group, target);
            return null;
         });
      }

      private static void associate(Call call, ManagedObjectReference[] vms, boolean add) {
         ManagedObjectReference group = Groups.group(call);
         if (!"vr".equals(Groups.type(call, group))) {
            throw fault(new InvalidState(), "The group is no vr group.");
         }
         VmProtectionGroup.Settings settings = Groups.settings(call, group);
         GroupSettings hbr = (GroupSettings) ((GroupSettings) settings.providerSettings).clone();
         Set<ManagedObjectReference> associated = new LinkedHashSet<>(Arrays.asList(hbr.associatedVm));
         for (ManagedObjectReference vm : vms) {
            if (!add && Groups.protectedVm(call, group, vm) != null) {
               throw fault(new InvalidState(),
                     "The group protects " + vm.getValue() + ".");
            }
            if (add ? !associated.add(call.store().ref(vm)) : !associated.remove(vm)) {
               throw fault(new InvalidArgument(),
                     (add ? "The group holds " : "The group does not hold ") + vm.getValue() + ".");
            }
         }
         hbr.associatedVm = associated.toArray(new ManagedObjectReference[0]);
         settings.providerSettings = hbr;
         Groups.reconfigure(call, group, settings);
      }

      /** The internal protection spec of a public one. */
      private static VmProtectionGroup.VmProtectionSpec spec(ProtectionGroup.VmProtectionSpec spec) {
         VmProtectionGroup.VmProtectionSpec result = new VmProtectionGroup.VmProtectionSpec();
         result.vm = spec.vm;
         ProtectionGroup.VmRecoverySpec recovery = spec.recoverySpec;
         if (recovery != null) {
            result.recoverySpec = new VmProtectionGroup.VmRecoverySpec();
            if (recovery.placeholderVmLocation != null) {
               VmProtectionGroup.PlaceholderVmLocation location = new VmProtectionGroup.PlaceholderVmLocation();
               location.folder = recovery.placeholderVmLocation.folder;
               location.hostSystem = recovery.placeholderVmLocation.host;
               location.resourcePool = recovery.placeholderVmLocation.resourcePool;
               location.scratchDatastore = recovery.placeholderVmLocation.datastore;
               result.recoverySpec.placeholderVmLocation = location;
            }
            if (recovery.recoveryLocationSettings != null) {
               ProtectedVm.RecoveryLocationSettings settings = new ProtectedVm.RecoveryLocationSettings();
               ProtectionGroup.RecoveryLocationSettings from = recovery.recoveryLocationSettings;
               settings.changeVersion = from.changeVersion;
               settings.protectedDevice = Arrays.stream(from.protectedDevice == null
                     ? new ProtectionGroup.DeviceInfo[0] : from.protectedDevice).map(d -> new DeviceInfo(d.key,
                           d instanceof ProtectionGroup.NetworkDeviceInfo ? new NetworkDeviceBackingLocator(
                                 ((ProtectionGroup.NetworkDeviceInfo) d).network) : null)).toArray(DeviceInfo[]::new);
               settings.excludedDeviceKey = Arrays.stream(from.excludedDevice == null
                     ? new ProtectionGroup.DeviceInfo[0] : from.excludedDevice).mapToInt(d -> d.key).toArray();
               result.recoverySpec.recoveryLocationSettings = settings;
            }
         }
         return result;
      }
   }

   public static final class Recoveries {
      public ManagedObjectReference[] listPlans(Call call) {
         return publicRefs(PLAN, refs(call.store(), Plans.manager(call), "plans"));
      }

      public ManagedObjectReference getRecoveryPlanRootFolder(Call call) {
         return publicRef(PLAN_FOLDER, (ManagedObjectReference) call.store().get(Plans.manager(call), "planFolder"));
      }

      public ManagedObjectReference getHistory(Call call, ManagedObjectReference plan) {
         return publicRef(HISTORY, Plans.plan(call, plan));
      }

      /** A plan of groups protected at this site, in the folder, and its peer at the paired site. */
      public ManagedObjectReference createRecoveryPlan(Call call, String name, ManagedObjectReference folder,
            ManagedObjectReference[] protectionGroups, String description,
            InventoryMapping.TestNetworkMapping[] testNetworkMappings) {
         if (name != null && name.length() > MAX_NAME) {
            throw fault(new StringArgumentTooLong(), "A plan name has at most " + MAX_NAME + " characters.");
         }
         RecoveryPlanSpec spec = new RecoveryPlanSpec();
         spec.name = name;
         spec.description = description;
         spec.groupsToAdd = Arrays.stream(protectionGroups == null ? new ManagedObjectReference[0] : protectionGroups)
               .map(g -> {
                  ManagedObjectReference group = internal(call.site(), g,
                        com.vmware.vim.binding.dr.replication.ProtectionGroup.class);
                  if (group == null) {
                     throw fault(new ProtectionGroupNotFound(), "No protection group " + g.getValue() + ".");
                  }
                  if (!SrmReplication.onProtectedSite((Enum<?>) call.store().get(group, "state"))) {
                     throw fault(new DirectionError(), "The group " + g.getValue() + " is not protected at this site.");
                  }
                  return group;
               }).toArray(ManagedObjectReference[]::new);
         if (testNetworkMappings != null) {
            spec.remoteSettings = new RecoveryPlanSpec.SiteSpec();
            spec.remoteSettings.mappingsToAdd = Arrays.stream(testNetworkMappings)
                  .map(m -> new TestNetworkMapping(m.getKey(), m.getTestNetwork())).toArray(TestNetworkMapping[]::new);
         }
         ManagedObjectReference[] tasks = {Plans.internalManager(call).createRecoveryPlan(call, Groups.folder(call, folder),
               spec, remoteSite(call.store(), call.site()))};
         return task(call, "SrmCreateRecoveryPlanTask", tasks,
               "failure", (Supplier<Exception>) () -> infos(call.store(), tasks)[0].getError(),
               "recoveryPlan", (Supplier<ManagedObjectReference>) () -> publicRef(PLAN,
                     (ManagedObjectReference) infos(call.store(), tasks)[0].getResult()));
      }

      public ManagedObjectReference deleteRecoveryPlan(Call call, ManagedObjectReference plan) {
         ManagedObjectReference[] tasks = {Plans.internalManager(call).destroyRecoveryPlan(call, Plans.plan(call, plan))};
         return task(call, "SrmDeleteRecoveryPlanTask", tasks,
               "failure", (Supplier<Exception>) () -> infos(call.store(), tasks)[0].getError());
      }

      /** Moves the plan and its peer into the folder and its peer. */
      public ManagedObjectReference movePlan(Call call, ManagedObjectReference plan, ManagedObjectReference folder) {
         ManagedObjectReference internal = Plans.plan(call, plan);
         ManagedObjectReference target = Groups.folder(call, folder);
         return work(call, () -> {
            Folders.move(call.site(), internal, target);
            return null;
         });
      }
   }

   public static final class RecoveryPlans {
      public RecoveryPlan.Info getInfo(Call call) {
         ManagedObjectReference plan = Plans.plan(call, null);
         com.vmware.vim.binding.dr.recovery.RecoveryPlan.Info info = Plans.info(call, plan);
         RecoveryPlan.Info result = new RecoveryPlan.Info();
         result.name = info.name;
         result.state = Plans.state(info.stateInfo.state);
         result.protectionGroups = publicRefs(GROUP, Plans.groups(call, plan));
         return result;
      }

      public String getLocation(Call call) {
         return Plans.location(call, Plans.plan(call, null)).name();
      }

      public ManagedObjectReference getParentFolder(Call call) {
         return publicRef(PLAN_FOLDER, (ManagedObjectReference) call.store().get(Plans.plan(call, null),
               "parentEntity"));
      }

      /** Starts a run of the plan at its recovery site (a failover skips the protected site, a migration not). */
      public void start(Call call, RecoveryPlan.RecoveryMode mode, RecoveryOptions options) {
         Call at = Plans.recoverySite(call, Plans.plan(call, null));
         SrmRecovery.Manager manager = Plans.internalManager(at);
         com.vmware.vim.binding.dr.recovery.RecoveryOptions internal =
               new com.vmware.vim.binding.dr.recovery.RecoveryOptions();
         internal.syncData = options != null && options.syncData;
         internal.skipProtectionSiteOperations = mode == RecoveryPlan.RecoveryMode.failover;
         internal.plannedFailover = mode == RecoveryPlan.RecoveryMode.migrate;
         try {
            if (mode == RecoveryPlan.RecoveryMode.test) {
               manager.test(at, at.self(), internal);
            } else if (mode == RecoveryPlan.RecoveryMode.cleanupTest) {
               manager.cleanupTest(at, at.self(), false);
            } else if (mode == RecoveryPlan.RecoveryMode.reprotect) {
               manager.reprotect(at, at.self(), false);
            } else {
               manager.failover(at, at.self(), internal);
            }
         } catch (InvalidRequest e) {
            throw fault(new InvalidState(), e.getMessage());
         }
      }

      /** Cancels the running run of the plan (at its recovery site). */
      public void cancel(Call call) {
         Call at = Plans.recoverySite(call, Plans.plan(call, null));
         ManagedObjectReference task = (ManagedObjectReference) at.store().get(at.self(), "task");
         try {
            ((SrmRecovery.Tasks) at.site().handler(RecoveryTask.class)).cancelRecovery(at.on(task));
         } catch (InvalidRequest | NullPointerException e) {
            throw fault(new InvalidState(), "The plan is not running.");
         }
      }

      public RecoverySettings getRecoverySettings(Call call, ManagedObjectReference vm) {
         ManagedObjectReference plan = Plans.plan(call, null);
         String[] sites = sites(call, plan);
         return Settings.settings(Plans.settings(call, plan, Plans.identity(call, plan, vm)), sites[0], sites[1]);
      }

      /** Replaces the VM's settings in the plan (at both sites). */
      public void setRecoverySettings(Call call, ManagedObjectReference vm, RecoverySettings settings) {
         ManagedObjectReference plan = Plans.plan(call, null);
         String identity = Plans.identity(call, plan, vm);
         VmRecoverySettings changed = Settings.settings(Plans.settings(call, plan, identity), settings,
               sites(call, plan)[0]);
         await(call.store(), ((SrmRecovery.Settings) call.site().handler(RecoverySettingsRepository.class))
               .updatePlanRecoverySettings(call, plan, new VmSettingsMapping[] {new VmSettingsMapping(identity, changed)}));
      }

      public void addProtectionGroup(Call call, ManagedObjectReference group) {
         RecoveryPlanSpec spec = new RecoveryPlanSpec();
         spec.groupsToAdd = new ManagedObjectReference[] {Groups.internalGroup(call, group)};
         Plans.reconfigure(call, Plans.plan(call, null), spec);
      }

      public void removeProtectionGroup(Call call, ManagedObjectReference group) {
         RecoveryPlanSpec spec = new RecoveryPlanSpec();
         spec.groupsToRemove = new ManagedObjectReference[] {Groups.internalGroup(call, group)};
         Plans.reconfigure(call, Plans.plan(call, null), spec);
      }

      /** Maps a network of the recovery site to the one its test recoveries use. */
      public void addTestNetworkMapping(Call call, ManagedObjectReference network, ManagedObjectReference testNetwork) {
         ManagedObjectReference plan = Plans.plan(call, null);
         RecoveryPlanSpec.SiteSpec side = new RecoveryPlanSpec.SiteSpec();
         side.mappingsToAdd = new TestNetworkMapping[] {new TestNetworkMapping(network, testNetwork)};
         Plans.reconfigure(call, plan, Plans.testNetworks(call, plan, side));
      }

      public void removeTestNetworkMapping(Call call, ManagedObjectReference network) {
         ManagedObjectReference plan = Plans.plan(call, null);
         RecoveryPlanSpec.SiteSpec side = new RecoveryPlanSpec.SiteSpec();
         side.mappingsToRemove = new ManagedObjectReference[] {network};
         Plans.reconfigure(call, plan, Plans.testNetworks(call, plan, side));
      }

      /** The site uuids of the plan's protected site and of its recovery site. */
      private static String[] sites(Call call, ManagedObjectReference plan) {
         String here = Srm.content(call.site()).getSiteUuid();
         String there = Srm.content(SrmStorage.peer(call.site())).getSiteUuid();
         return Plans.location(call, plan) == RecoveryPlan.RecoveryPlanLocation.notLocalToRecoverySite
               ? new String[] {here, there} : new String[] {there, here};
      }
   }

   public static final class RecoveryPlanHistories {
      /** The last runs of the plan, newest first, as the site keeps them. */
      public com.vmware.vim.binding.drextapi.RecoveryResult[] getRecoveryResult(Call call, int length) {
         ManagedObjectReference plan = Plans.plan(call, null);
         SrmRecovery.History history = (SrmRecovery.History) call.site().handler(RecoveryHistoryManager.class);
         return Arrays.stream(history.retrieveRecoveryResult(Plans.info(call, plan).historyKey, null,
               length)).map(r -> {
                  SrmRecovery.Result run = history.run(r.runKey);
                  com.vmware.vim.binding.drextapi.RecoveryResult result =
                        new com.vmware.vim.binding.drextapi.RecoveryResult();
                  result.key = (int) r.runKey;
                  result.name = r.planName;
                  result.runMode = r.operation == RecoveryResult.RecoveryOp.cleanup
                        ? RecoveryPlan.RecoveryMode.cleanupTest : RecoveryPlan.RecoveryMode.valueOf(r.operation.name());
                  result.resultState = com.vmware.vim.binding.drextapi.RecoveryResult.ResultState.valueOf(
                        r.resultState.name());
                  result.errorCount = r.errorCount;
                  result.warningCount = r.warningCount;
                  result.executionTimeInSeconds = r.executionTimeInSeconds;
                  result.description = run.description;
                  result.totalPausedTimeInSeconds = run.pausedSeconds;
                  result.poweredOnVms = run.poweredOn;
                  result.poweredOffVms = run.poweredOff;
                  result.ipCustomizedVms = run.ipCustomized;
                  result.successfullyRecoveredVms = run.recovered;
                  result.errorStateVms = run.failed;
                  return result;
               }).toArray(com.vmware.vim.binding.drextapi.RecoveryResult[]::new);
      }
   }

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
         com.vmware.vim.binding.dr.IPMapping stored = Arrays.stream(new SrmSites.IpRules().listIPSubnetMappings(
               ipSubnetMapper(call))).filter(m -> m.getPrimaryObject().equals(protectedNetwork))
               .map(m -> m.getIpMapping()).findFirst().orElse(null);
         com.vmware.vim.binding.dr.IPMapping rules = new com.vmware.vim.binding.dr.IPMapping();
         rules.name = mapping.getKey();
         rules.rules = Arrays.stream(mapping.getRules() == null ? new IPMapping.SubnetRule[0] : mapping.getRules())
               .map(rule -> rule(rule, stored)).toArray(com.vmware.vim.binding.dr.IPMapping.SubnetRule[]::new);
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

      /**
       * The rule as the internal API keeps it: protected subnet local, recovery subnet remote, with
       * the IP of the stored rule of its name (else 0.0.0.0).
       */
      private static com.vmware.vim.binding.dr.IPMapping.SubnetRule rule(IPMapping.SubnetRule rule,
            com.vmware.vim.binding.dr.IPMapping stored) {
         com.vmware.vim.binding.dr.IPMapping.SubnetRule result = new com.vmware.vim.binding.dr.IPMapping.SubnetRule();
         result.Name = rule.getKey();
         result.localSubnet = rule.getProtectedSubnet();
         result.remoteSubnet = rule.getRecoverySubnet();
         result.dnsSuffixes = rule.getDnsSuffixes();
         com.vmware.vim.binding.drextapi.IPSettings settings = rule.getSettings();
         if (settings != null) {
            IPSettings remote = new IPSettings();
            FixedIp ip = new FixedIp();
            ip.ipAddress = "0.0.0.0";
            remote.ip = Arrays.stream(stored == null || stored.rules == null
                  ? new com.vmware.vim.binding.dr.IPMapping.SubnetRule[0] : stored.rules)
                  .filter(old -> Objects.equals(rule.getKey(), old.Name) && old.remoteIPSettings != null)
                  .map(old -> old.remoteIPSettings.ip).findFirst().orElse(ip);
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

   public static final class Storages {
      public ManagedObjectReference[] queryArrayManagers(Call call) {
         return publicRefs(ARRAY_MANAGER, refs(call.store(), Srm.content(call.site()).getStorageManager(), "arrayManager"));
      }

      /** Discovers the devices of every enabled array pair (and of its peer); the failures name their arrays. */
      public ManagedObjectReference discoverDevices(Call call) {
         Store store = call.store();
         List<ManagedObjectReference> pairs = pairs(call);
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

      /** The enabled array pairs of the site (of the internal storage manager's array managers). */
      static List<ManagedObjectReference> pairs(Call call) {
         List<ManagedObjectReference> pairs = new ArrayList<>();
         for (ManagedObjectReference manager : refs(call.store(), Srm.content(call.site()).getStorageManager(),
               "arrayManager")) {
            pairs.addAll(Arrays.asList(refs(call.store(), manager, "arrayPair")));
         }
         return pairs;
      }
   }

   /** The site's vVol fault domains and replication groups: the internal vVol provider's. */
   public static final class VvolReplications {
      /** The fault domains with the replication groups of the site in them (its source groups). */
      public DomainInfo[] getDomains(Call call) {
         Call provider = provider(call);
         com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo[] groups =
               (com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo[]) call.store().get(provider.self(),
                     "replicationGroups");
         return Arrays.stream(new SrmReplication.Vvol().getDomains(provider)).map(d -> {
            DomainInfo domain = new DomainInfo();
            domain.setId(d.id);
            domain.setName(d.name);
            domain.setSourceReplicationGroups(groups(Arrays.stream(groups)
                  .filter(g -> g.replicationGroup.getFaultDomainId().equals(d.id))
                  .toArray(com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo[]::new)));
            return domain;
         }).toArray(DomainInfo[]::new);
      }

      /** Per replication group of the domains: its VMs that no group protects, and the group holding it. */
      public UnprotectedVmInfo[] getUnprotectedVms(Call call, FaultDomainId[] faultDomains) {
         return Arrays.stream(new SrmReplication.Vvol().getUnprotectedVms(provider(call), faultDomains)).map(u -> {
            UnprotectedVmInfo info = new UnprotectedVmInfo();
            info.setReplicationGroup(groups(new com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo[] {
               u.getReplicationGroup()})[0]);
            info.setProtectionGroup(publicRef(GROUP, u.protectionGroup));
            info.setUnprotectedVms(vms(u.getUnprotectedVms()));
            return info;
         }).toArray(UnprotectedVmInfo[]::new);
      }

      private static Call provider(Call call) {
         return call.on(Groups.provider(call, "vvol"));
      }

      static ReplicationGroupInfo[] groups(com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo[] groups) {
         return Arrays.stream(groups == null ? new com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo[0]
               : groups).map(g -> {
                  ReplicationGroupInfo group = new ReplicationGroupInfo();
                  group.setReplicationGroup(g.replicationGroup);
                  group.setName(g.name);
                  return group;
               }).toArray(ReplicationGroupInfo[]::new);
      }

      static VmInfo[] vms(com.vmware.vim.binding.dr.vvolProvider.VmInfo[] vms) {
         return Arrays.stream(vms == null ? new com.vmware.vim.binding.dr.vvolProvider.VmInfo[0] : vms).map(v -> {
            VmInfo vm = new VmInfo();
            vm.setKey(v.key);
            vm.setName(v.name);
            return vm;
         }).toArray(VmInfo[]::new);
      }
   }

   /** Array managers: views of the internal ones. */
   public static final class ArrayManagers {
      public ArrayManager.ArrayManagerInfo readInfo(Call call) {
         ArrayManager.ArrayManagerInfo info = new ArrayManager.ArrayManagerInfo();
         info.setName((String) call.store().get(manager(call), "name"));
         return info;
      }

      public ArrayManager.ArrayDiscoveryStatus getArrayDiscoveryStatus(Call call) {
         ArrayManager.ArrayDiscoveryStatus status = new ArrayManager.ArrayDiscoveryStatus();
         status.setFault((Exception) call.store().read(manager(call), "arrayDiscoveryStatus.fault"));
         return status;
      }

      public ManagedObjectReference[] queryReplicatedArrayPairs(Call call) {
         return publicRefs(ARRAY_PAIR, refs(call.store(), manager(call), "arrayPair"));
      }

      private static ManagedObjectReference manager(Call call) {
         return self(call, com.vmware.vim.binding.dr.storage.ArrayManager.class);
      }
   }

   /** Array pairs: views of the internal ones; no faults before their first device discovery. */
   public static final class ArrayPairs {
      public ReplicatedArrayPair.DeviceDiscoveryStatus getDeviceDiscoveryStatus(Call call) {
         ManagedObjectReference pair = self(call, com.vmware.vim.binding.dr.storage.ReplicatedArrayPair.class);
         ReplicatedArrayPair.DeviceDiscoveryStatus status = new ReplicatedArrayPair.DeviceDiscoveryStatus();
         status.setFault((Exception) call.store().read(pair, "deviceDiscoveryStatus.fault"));
         status.setPeerMatchingFault((Exception[]) call.store().read(pair, "deviceDiscoveryStatus.peerMatchingFault"));
         return status;
      }
   }
}
