/*
 * Stand-in servers: the replication side of a site's SRM (internal dr API). In the site's store:
 * - the replication manager DrReplicationManager (replicationProvider, protectionGroupFolder,
 *   protectionGroup: every group of the site) and its providers: HBR (unprotectedVmCount), storage
 *   (array-based), vVol (its fault domain and replication groups, of the site's third VM) and
 *   storage-policy ABR; the HMS proxy (hmsServerInfo, remoteHmsServerInfo);
 * - the group root folder DrFolder "DrReplicationRootFolder" (name, childEntity, peer.folder);
 * - protection groups, DrReplicationVmProtectionGroup and DrReplicationStorageProfileProtectionGroup:
 *   parentEntity, state, provider, settings, basicSettings, protectedVm, the three task lists, and
 *   the computed providerDetails (of the protected site: from the group's settings and the site's
 *   HMS, vVol and storage data), protectionInfo (storage-policy groups), peer and peerBasicInfo. A
 *   group is created on its protected site (state active) with a peer on the paired site (state
 *   shadowing);
 * - protected VMs, DrReplicationProtectedVm: state, vmInfo, productionVmInfo,
 *   recoveryLocationSettings (protected site), placeholderVmInfo (recovery site: its placeholder VM
 *   in the paired VC, or the fault that kept it from being made), the computed
 *   recoveryLocationDetails, providerDetails and peer.
 * Placeholders go where the protection spec says, else where the inventory mapper of the remote
 * site (its folderMapping and resourcePoolMapping arrays) maps the VM's folder and resource pool.
 * Each change runs at once and answers a finished task (Task: info).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.KeyValuePair;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.hbrProvider.HmsProxy;
import com.vmware.vim.binding.dr.hbrProvider.ProtectedVmDetails;
import com.vmware.vim.binding.dr.hbrProvider.ReplicationInfo;
import com.vmware.vim.binding.dr.hbrProvider.fault.HmsGroupNotFound;
import com.vmware.vim.binding.dr.replication.HbrProvider;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.replication.fault.MissingFolderAndResourcePoolMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingFolderMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingResourcePoolMapping;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class SrmReplication {

   static final String MANAGER = "DrReplicationReplicationManager";
   static final String FOLDER = "DrFolder";
   static final String ROOT_FOLDER = "DrReplicationRootFolder";
   static final String VM_GROUP = "DrReplicationVmProtectionGroup";
   static final String PROTECTED_VM = "DrReplicationProtectedVm";
   static final String HBR = "DrReplicationHbrProvider";
   static final String STORAGE = "DrReplicationStorageProvider";
   static final String VVOL = "DrReplicationVvolProvider";
   static final String SP_ABR = "DrReplicationStorageProfileAbrProvider";
   private static final String[] TASK_LISTS = {"protectVmsTaskList", "unprotectVmsTaskList", "repairVmsTaskList"};
   private static final Map<Site, Site> PEERS = Collections.synchronizedMap(new WeakHashMap<>());

   private SrmReplication() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ManagedObjectReference root = store.add(FOLDER, ROOT_FOLDER, guid, "name", "Protection Groups",
            "childEntity", new ManagedObjectReference[0]);
      ManagedObjectReference hbr = store.add(HBR, "DrHbrProvider", guid);
      store.set(hbr, "unprotectedVmCount", (Supplier<Integer>) () -> unprotectedHbrVms(site).size());
      ManagedObjectReference[] providers = {hbr, store.add(STORAGE, "DrStorageProvider", guid),
         store.add(VVOL, "DrVvolProvider", guid), store.add(SP_ABR, "DrStorageProfileAbrProvider", guid)};
      ServiceInstanceContent content = Srm.content(site);
      content.setReplicationManager(store.add(MANAGER, "DrReplicationManager", guid, "replicationProvider",
            providers, "protectionGroupFolder", root, "protectionGroup", new ManagedObjectReference[0]));
      content.setHmsProxy(store.add("DrHbrProviderHmsProxy", "DrHmsProxy", guid, "hmsServerInfo",
            new HmsProxy.HmsServerInfo()));
      KeyValuePair vvol = new KeyValuePair();
      vvol.key = "vvolSupport";
      vvol.value = true;
      content.setCapability(new KeyValuePair[] {vvol});
      site.addHandler(ReplicationManager.class, new Manager());
      site.addHandler(VmProtectionGroup.class, new VmGroups());
      site.addHandler(ProtectedVm.class, new ProtectedVms());
      site.addHandler(HbrProvider.class, new Hbr());
   }

   /** Pairs the root folders and the HMS proxies of the site with those of the other (started) site. */
   static void pair(Site site, Site other) {
      PEERS.put(site, other);
      ManagedObjectReference root = new ManagedObjectReference(FOLDER, ROOT_FOLDER, null);
      Folder.Peer peer = new Folder.Peer();
      peer.folder = other.store().ref(root);
      site.store().set(site.store().ref(root), "peer", peer);
      HmsProxy.HmsServerInfoByUuid remote = new HmsProxy.HmsServerInfoByUuid();
      remote.hmsServerInfo = new HmsProxy.HmsServerInfo();
      site.store().set(Srm.content(site).getHmsProxy(), "remoteHmsServerInfo",
            new HmsProxy.HmsServerInfoByUuid[] {remote});
   }

   /** A finished task of the called server: it ran the work and ended with its result or its fault. */
   static ManagedObjectReference task(Call call, Supplier<Object> work) {
      TaskInfo info = new TaskInfo();
      try {
         info.setResult(work.get());
         info.setState(TaskInfo.State.success);
      } catch (MethodFault fault) {
         info.setError(fault);
         info.setState(TaskInfo.State.error);
      }
      return call.store().create("Task", "task", call.self().getServerGuid(), "info", info);
   }

   private static Site peerSite(Site site) {
      return PEERS.get(site);
   }

   private static ManagedObjectReference manager(Site site) {
      return Srm.content(site).getReplicationManager();
   }

   private static ManagedObjectReference[] refs(Store store, ManagedObjectReference ref, String name) {
      ManagedObjectReference[] refs = (ManagedObjectReference[]) store.get(ref, name);
      return refs == null ? new ManagedObjectReference[0] : refs;
   }

   /** The stored reference, or null. */
   private static ManagedObjectReference stored(Store store, ManagedObjectReference ref) {
      return ref == null ? null : store.ref(ref);
   }

   /** The stored object of the reference if it is of the type, else InvalidArgument for the argument. */
   private static ManagedObjectReference checked(Store store, ManagedObjectReference ref, String type, String argument) {
      ManagedObjectReference result = stored(store, ref);
      if (result == null || type != null && !result.getType().equals(type)) {
         throw new InvalidArgument(argument);
      }
      return result;
   }

   /** Whether the state is one of a group (or protected VM) on its protected site. */
   static boolean onProtectedSite(Enum<?> state) {
      return state != null && state.ordinal() < ProtectionGroup.State.shadowing.ordinal();
   }

   private static ProtectionGroup.State state(Store store, ManagedObjectReference group) {
      return (ProtectionGroup.State) store.get(group, "state");
   }

   private static ManagedObjectReference peerGroup(Store store, ManagedObjectReference group) {
      ProtectionGroup.Peer peer = (ProtectionGroup.Peer) store.get(group, "peerBasicInfo");
      return peer == null ? null : peer.group;
   }

   /** The site's remote site (the paired one). */
   private static ManagedObjectReference remoteSite(Site site) {
      return refs(site.store(), Srm.content(site).getSiteManager(), "remoteSiteList")[0];
   }

   /** Adds a group in the folder of the site. */
   private static ManagedObjectReference addGroup(Site site, String type, ManagedObjectReference folder,
         ProtectionGroup.Settings settings, ManagedObjectReference provider, ProtectionGroup.State state) {
      Store store = site.store();
      ManagedObjectReference group = store.create(type, "protection-group", site.guid(World.SRM), "parentEntity",
            folder, "state", state, "provider", provider, "protectedVm", new ManagedObjectReference[0]);
      setSettings(store, group, settings);
      for (String list : TASK_LISTS) {
         store.set(group, list, new VmProtectionGroup.ProtectedVmTask[0]);
      }
      store.set(group, "providerDetails", (Supplier<Object>) () -> providerDetails(site, group));
      store.append(folder, "childEntity", group);
      store.append(manager(site), "protectionGroup", group);
      return group;
   }

   private static void setSettings(Store store, ManagedObjectReference group, ProtectionGroup.Settings settings) {
      ProtectionGroup.Settings basic = new ProtectionGroup.Settings();
      basic.name = settings.name;
      basic.description = settings.description;
      basic.changeVersion = settings.changeVersion;
      store.set(group, "settings", settings);
      store.set(group, "basicSettings", basic);
   }

   /** Makes each group the peer of the other. */
   private static void link(Site site, ManagedObjectReference group, Site other, ManagedObjectReference peer) {
      for (int i = 0; i < 2; i++) {
         Site from = i == 0 ? site : other;
         Site to = i == 0 ? other : site;
         ManagedObjectReference ref = i == 0 ? group : peer;
         ManagedObjectReference target = i == 0 ? peer : group;
         from.store().set(ref, "peerBasicInfo", (Supplier<Object>) () -> {
            ProtectionGroup.Peer basic = new ProtectionGroup.Peer();
            basic.group = target;
            basic.state = state(to.store(), target);
            return basic;
         });
         from.store().set(ref, "peer", (Supplier<Object>) () -> {
            VmProtectionGroup.Peer info = new VmProtectionGroup.Peer();
            info.group = target;
            info.state = state(to.store(), target);
            info.site = remoteSite(from);
            info.providerDetails = (ProtectionGroup.ReplicationProviderGroupDetails) to.store().get(target,
                  "providerDetails");
            info.protectVmsTaskCount = tasks(to.store(), target, TASK_LISTS[0]);
            info.unprotectVmsTaskCount = tasks(to.store(), target, TASK_LISTS[1]);
            info.repairVmsTaskCount = tasks(to.store(), target, TASK_LISTS[2]);
            return info;
         });
      }
   }

   private static Integer tasks(Store store, ManagedObjectReference group, String list) {
      Object[] tasks = (Object[]) store.get(group, list);
      return tasks == null ? null : tasks.length;
   }

   /** The group on the protected site, with its site: the group itself or its peer. */
   private static Object[] protectedSide(Site site, ManagedObjectReference group) {
      return onProtectedSite(state(site.store(), group)) ? new Object[] {site, group}
            : new Object[] {peerSite(site), peerGroup(site.store(), group)};
   }

   /** What the group's provider tells about it, computed from the protected site's data. */
   private static ProtectionGroup.ReplicationProviderGroupDetails providerDetails(Site site,
         ManagedObjectReference group) {
      Object[] side = protectedSide(site, group);
      Site protectedSite = (Site) side[0];
      ManagedObjectReference provider = (ManagedObjectReference) site.store().get(group, "provider");
      VmProtectionGroup.Settings settings = (VmProtectionGroup.Settings) site.store().get(group, "settings");
      if (provider.getType().equals(HBR)) {
         GroupDetails details = new GroupDetails();
         details.associatedVm = Arrays.stream(associatedVms(settings)).map(vm -> {
            GroupDetails.AssociatedVmInfo info = new GroupDetails.AssociatedVmInfo();
            info.key = vm;
            info.replicationInfo = replicationInfo(protectedSite.store(), vm);
            info.replicationInfoFault = info.replicationInfo == null ? new HmsGroupNotFound() : null;
            return info;
         }).toArray(GroupDetails.AssociatedVmInfo[]::new);
         details.replicationErrors = (int) Arrays.stream(details.associatedVm)
               .filter(info -> info.replicationInfo == null).count();
         return details;
      }
      return null;
   }

   private static ManagedObjectReference[] associatedVms(VmProtectionGroup.Settings settings) {
      ManagedObjectReference[] vms = settings.providerSettings instanceof GroupSettings
            ? ((GroupSettings) settings.providerSettings).associatedVm : null;
      return vms == null ? new ManagedObjectReference[0] : vms;
   }

   /** The VMs the group's provider holds (protected or not), on the protected site. */
   private static Set<ManagedObjectReference> groupVms(Site site, ManagedObjectReference group) {
      ProtectionGroup.ReplicationProviderGroupDetails details =
            (ProtectionGroup.ReplicationProviderGroupDetails) site.store().get(group, "providerDetails");
      Set<ManagedObjectReference> vms = new LinkedHashSet<>();
      if (details instanceof GroupDetails) {
         Arrays.stream(((GroupDetails) details).associatedVm).forEach(info -> vms.add(info.key));
      }
      return vms;
   }

   /** The HMS's view of the VM's replication on the site, or null when the HMS does not replicate it. */
   private static ReplicationInfo replicationInfo(Store store, ManagedObjectReference vm) {
      ManagedObjectReference replication = Hms.replication(store, vm);
      if (replication == null) {
         return null;
      }
      ReplicationInfo info = new ReplicationInfo();
      info.replicationStatus = ((Group.Status) store.get(replication, "status")).name();
      return info;
   }

   /** The HMS-replicated VMs of the site that no HBR group on the site holds. */
   private static List<HbrProvider.VmInfo> unprotectedHbrVms(Site site) {
      Store store = site.store();
      Set<ManagedObjectReference> grouped = new LinkedHashSet<>();
      for (ManagedObjectReference group : refs(store, manager(site), "protectionGroup")) {
         if (onProtectedSite(state(store, group)) && store.get(group, "provider").equals(refs(store, manager(site),
               "replicationProvider")[0])) {
            grouped.addAll(Arrays.asList(associatedVms((VmProtectionGroup.Settings) store.get(group, "settings"))));
         }
      }
      List<HbrProvider.VmInfo> result = new ArrayList<>();
      for (ManagedObjectReference ref : store.refs()) {
         ManagedObjectReference vm = ref.getType().equals(Hms.GROUP) ? (ManagedObjectReference) store.get(ref, "vm")
               : null;
         if (vm != null && !grouped.contains(vm)) {
            HbrProvider.VmInfo info = new HbrProvider.VmInfo();
            info.vm = vm;
            info.name = (String) store.get(ref, "name");
            info.replicationInfo = replicationInfo(store, vm);
            result.add(info);
         }
      }
      return result;
   }

   /** The protected VM of the group that protects the VM, or null. */
   private static ManagedObjectReference protectedVm(Store store, ManagedObjectReference group,
         ManagedObjectReference vm) {
      return Arrays.stream(refs(store, group, "protectedVm"))
            .filter(pvm -> vm.equals(((ProtectedVm.VmInfo) store.get(pvm, "vmInfo")).vm)).findFirst().orElse(null);
   }

   private static ManagedObjectReference peerVm(Store store, ManagedObjectReference pvm) {
      return ((ProtectedVm.Peer) store.get(pvm, "peer")).protectedVm;
   }

   /**
    * Protects the VM of the group on the protected site: a protected VM there and one in the peer
    * group with the placeholder VM. Answers the protected VM.
    */
   private static ManagedObjectReference protect(Site site, ManagedObjectReference group,
         VmProtectionGroup.VmProtectionSpec spec) {
      Store store = site.store();
      ManagedObjectReference vm = stored(store, spec.vm);
      if (!onProtectedSite(state(store, group)) || vm == null || !groupVms(site, group).contains(vm)
            || protectedVm(store, group, vm) != null) {
         throw new InvalidArgument("vm");
      }
      Site other = peerSite(site);
      ConfigInfo config = (ConfigInfo) store.get(vm, "config");
      ProtectedVm.VmInfo vmInfo = new ProtectedVm.VmInfo();
      vmInfo.vm = vm;
      vmInfo.name = (String) store.get(vm, "name");
      vmInfo.instanceUuid = config.getInstanceUuid();
      vmInfo.replicableDevice = config.getHardware().getDevice();
      ProtectedVm.ProductionVmInfo production = new ProtectedVm.ProductionVmInfo();
      production.template = config.isTemplate();
      ProtectedVm.RecoveryLocationSettings settings = spec.recoverySpec == null
            || spec.recoverySpec.recoveryLocationSettings == null ? new ProtectedVm.RecoveryLocationSettings()
            : spec.recoverySpec.recoveryLocationSettings;
      ManagedObjectReference pvm = store.create(PROTECTED_VM, "protected-vm", site.guid(World.SRM), "state",
            ProtectedVm.State.active, "vmInfo", vmInfo, "productionVmInfo", production, "recoveryLocationSettings",
            settings);
      ManagedObjectReference rpvm = other.store().create(PROTECTED_VM, "protected-vm", other.guid(World.SRM),
            "state", ProtectedVm.State.shadowing, "vmInfo", vmInfo, "productionVmInfo", production,
            "placeholderVmInfo", placeholder(site, other, vm, spec.recoverySpec == null ? null
                  : spec.recoverySpec.placeholderVmLocation));
      store.set(pvm, "placeholderVmInfo", (Supplier<Object>) () -> other.store().get(rpvm, "placeholderVmInfo"));
      for (int i = 0; i < 2; i++) {
         Store from = i == 0 ? store : other.store();
         Store to = i == 0 ? other.store() : store;
         ManagedObjectReference ref = i == 0 ? pvm : rpvm;
         ManagedObjectReference target = i == 0 ? rpvm : pvm;
         from.set(ref, "peer", (Supplier<Object>) () -> {
            ProtectedVm.Peer peer = new ProtectedVm.Peer();
            peer.protectedVm = target;
            peer.providerDetails = (ProtectedVm.ReplicationProviderVmDetails) to.get(target, "providerDetails");
            return peer;
         });
         from.set(ref, "providerDetails", (Supplier<Object>) () -> vmDetails(site, vm));
         from.set(ref, "recoveryLocationDetails", (Supplier<Object>) () -> {
            ProtectedVm.RecoveryLocationSettings current =
                  (ProtectedVm.RecoveryLocationSettings) store.get(pvm, "recoveryLocationSettings");
            ProtectedVm.RecoveryLocationDetails details = new ProtectedVm.RecoveryLocationDetails();
            details.protectedDevice = current == null ? null : current.protectedDevice;
            details.unresolvedDeviceKey = new int[0];
            return details;
         });
      }
      store.append(group, "protectedVm", pvm);
      other.store().append(peerGroup(store, group), "protectedVm", rpvm);
      return pvm;
   }

   /** What the provider tells about the protected VM on the protected site. */
   private static ProtectedVm.ReplicationProviderVmDetails vmDetails(Site site, ManagedObjectReference vm) {
      ManagedObjectReference replication = Hms.replication(site.store(), vm);
      if (replication != null) {
         ProtectedVmDetails details = new ProtectedVmDetails();
         details.hmsGroup = replication;
         details.replicationInfo = replicationInfo(site.store(), vm);
         return details;
      }
      return null;
   }

   /**
    * Creates the placeholder of the VM in the other site's VC, at the location when it names a
    * folder and a resource pool (or host), else as the inventory mappings say; answers where it is,
    * or the mapping fault that kept it from being made.
    */
   private static ProtectedVm.PlaceholderVmInfo placeholder(Site site, Site other, ManagedObjectReference vm,
         VmProtectionGroup.PlaceholderVmLocation location) {
      Store store = site.store();
      Store target = other.store();
      ManagedObjectReference sourceFolder = (ManagedObjectReference) store.get(vm, "parent");
      ManagedObjectReference sourcePool = (ManagedObjectReference) store.get(vm, "resourcePool");
      ManagedObjectReference host = location == null ? null : stored(target, location.hostSystem);
      ManagedObjectReference folder = location != null && location.folder != null ? stored(target, location.folder)
            : mapped(site, "folderMapping", sourceFolder);
      ManagedObjectReference pool = location != null && location.resourcePool != null
            ? stored(target, location.resourcePool) : host != null
                  ? (ManagedObjectReference) target.get((ManagedObjectReference) target.get(host, "parent"),
                        "resourcePool")
                  : mapped(site, "resourcePoolMapping", sourcePool);
      ProtectedVm.PlaceholderVmInfo info = new ProtectedVm.PlaceholderVmInfo();
      if (folder == null || pool == null) {
         info.placeholderCreationFault = mappingFault(store, folder == null ? sourceFolder : null,
               pool == null ? sourcePool : null);
         return info;
      }
      ManagedObjectReference owner = (ManagedObjectReference) target.get(pool, "owner");
      info.host = host != null ? host : refs(target, owner, "host")[0];
      ConfigInfo config = new ConfigInfo();
      config.setName((String) store.get(vm, "name"));
      RuntimeInfo runtime = new RuntimeInfo();
      runtime.setHost(info.host);
      info.vm = target.create("VirtualMachine", "vm", folder.getServerGuid(), "name", config.getName(), "parent",
            folder, "resourcePool", pool, "config", config, "runtime", runtime);
      target.append(folder, "childEntity", info.vm);
      target.append(pool, "vm", info.vm);
      info.folder = folder;
      info.resourcePool = pool;
      info.computeResource = owner;
      for (ManagedObjectReference ref = folder; ref != null && info.datacenter == null;
            ref = (ManagedObjectReference) target.get(ref, "parent")) {
         info.datacenter = ref.getType().equals("Datacenter") ? ref : null;
      }
      return info;
   }

   /** The fault for the missing folder and resource pool mappings (null when none is missing). */
   private static MethodFault mappingFault(Store store, ManagedObjectReference folder, ManagedObjectReference pool) {
      if (folder != null && pool != null) {
         MissingFolderAndResourcePoolMapping fault = new MissingFolderAndResourcePoolMapping();
         fault.setFolder(folder);
         fault.setFolderName((String) store.get(folder, "name"));
         fault.setResourcePool(pool);
         fault.setResourcePoolName((String) store.get(pool, "name"));
         return fault;
      }
      if (folder != null) {
         MissingFolderMapping fault = new MissingFolderMapping();
         fault.setFolder(folder);
         fault.setFolderName((String) store.get(folder, "name"));
         return fault;
      }
      if (pool != null) {
         MissingResourcePoolMapping fault = new MissingResourcePoolMapping();
         fault.setResourcePool(pool);
         fault.setResourcePoolName((String) store.get(pool, "name"));
         return fault;
      }
      return null;
   }

   /** The paired VC's object that the site's inventory mapper maps the object to, or null. */
   private static ManagedObjectReference mapped(Site site, String mappings, ManagedObjectReference primary) {
      Object mapper = site.store().get(remoteSite(site), "inventoryMapper");
      Object[] all = mapper == null ? null : (Object[]) site.store().get((ManagedObjectReference) mapper, mappings);
      for (Object mapping : all == null ? new Object[0] : all) {
         ManagedObjectReference[] objects = mapping instanceof InventoryMapperBase.FolderMapping
               ? new ManagedObjectReference[] {((InventoryMapperBase.FolderMapping) mapping).primaryObject,
                  ((InventoryMapperBase.FolderMapping) mapping).secondaryObject}
               : new ManagedObjectReference[] {((InventoryMapperBase.ResourcePoolMapping) mapping).primaryObject,
                  ((InventoryMapperBase.ResourcePoolMapping) mapping).secondaryObject};
         if (primary.equals(objects[0])) {
            return peerSite(site).store().ref(objects[1]);
         }
      }
      return null;
   }

   /** Removes the protection of the protected VM (on the protected site), with its peer and placeholder. */
   private static Object unprotect(Site site, ManagedObjectReference group, ManagedObjectReference pvm) {
      Store store = site.store();
      Store other = peerSite(site).store();
      ManagedObjectReference rpvm = peerVm(store, pvm);
      ProtectedVm.PlaceholderVmInfo placeholder = (ProtectedVm.PlaceholderVmInfo) other.get(rpvm, "placeholderVmInfo");
      if (placeholder.vm != null && other.exists(placeholder.vm)) {
         other.removeFrom((ManagedObjectReference) other.get(placeholder.vm, "parent"), "childEntity", placeholder.vm);
         other.removeFrom((ManagedObjectReference) other.get(placeholder.vm, "resourcePool"), "vm", placeholder.vm);
         other.remove(placeholder.vm);
      }
      other.removeFrom(peerGroup(store, group), "protectedVm", rpvm);
      other.remove(rpvm);
      store.removeFrom(group, "protectedVm", pvm);
      store.remove(pvm);
      return null;
   }

   /** Removes the group from its folder and the groups of its site. */
   private static void removeGroup(Site site, ManagedObjectReference group) {
      Store store = site.store();
      store.removeFrom((ManagedObjectReference) store.get(group, "parentEntity"), "childEntity", group);
      store.removeFrom(manager(site), "protectionGroup", group);
      store.remove(group);
   }

   public static final class Manager {
      /** Creates the group on this (its protected) site, in the folder, with its peer in the peer folder. */
      public ManagedObjectReference createVmProtectionGroup(Call call, ManagedObjectReference location,
            VmProtectionGroup.Settings settings, ManagedObjectReference provider, ManagedObjectReference remoteSite) {
         return task(call, () -> {
            Store store = call.store();
            ManagedObjectReference folder = checked(store, location, FOLDER, "location");
            ManagedObjectReference checkedProvider = checked(store, provider, null, "provider");
            checked(store, remoteSite, null, "remoteSite");
            if (settings.name == null || Arrays.stream(refs(store, manager(call.site()), "protectionGroup"))
                  .anyMatch(g -> settings.name.equals(((ProtectionGroup.Settings) store.get(g, "basicSettings")).name))) {
               throw new InvalidArgument("settings.name");
            }
            Site other = peerSite(call.site());
            ManagedObjectReference group = addGroup(call.site(), VM_GROUP, folder, settings, checkedProvider,
                  ProtectionGroup.State.active);
            ManagedObjectReference peer = addGroup(other, VM_GROUP, ((Folder.Peer) store.get(folder, "peer")).folder,
                  settings, other.store().ref(checkedProvider), ProtectionGroup.State.shadowing);
            link(call.site(), group, other, peer);
            return group;
         });
      }

      /** Unprotects the VMs of the group (on its protected site) and removes it and its peer. */
      public ReplicationManager.GroupAndVmsTasks unprotectAndRemoveProtectionGroup(Call call,
            ManagedObjectReference group) {
         Store store = call.store();
         ManagedObjectReference checkedGroup = stored(store, group);
         ReplicationManager.GroupAndVmsTasks result = new ReplicationManager.GroupAndVmsTasks();
         if (checkedGroup == null || !onProtectedSite(state(store, checkedGroup))) {
            result.groupTask = task(call, () -> {
               throw new InvalidArgument("group");
            });
            return result;
         }
         result.vmTasks = Arrays.stream(refs(store, checkedGroup, "protectedVm")).map(pvm -> {
            VmProtectionGroup.ProtectedVmTask vmTask = new VmProtectionGroup.ProtectedVmTask();
            vmTask.key = pvm;
            vmTask.task = task(call, () -> unprotect(call.site(), checkedGroup, pvm));
            return vmTask;
         }).toArray(VmProtectionGroup.ProtectedVmTask[]::new);
         result.groupTask = task(call, () -> {
            Site other = peerSite(call.site());
            removeGroup(other, other.store().ref(peerGroup(store, checkedGroup)));
            removeGroup(call.site(), checkedGroup);
            return null;
         });
         return result;
      }
   }

   public static final class VmGroups {
      public VmProtectionGroup.VmTask[] protectVms(Call call, VmProtectionGroup.VmProtectionSpec[] specs) {
         return Arrays.stream(specs).map(spec -> {
            VmProtectionGroup.VmTask vmTask = new VmProtectionGroup.VmTask();
            vmTask.key = spec.vm;
            vmTask.task = task(call, () -> protect(call.site(), call.self(), spec));
            return vmTask;
         }).toArray(VmProtectionGroup.VmTask[]::new);
      }

      public VmProtectionGroup.ProtectedVmTask[] unprotectVms(Call call, ManagedObjectReference[] vms) {
         return Arrays.stream(vms).map(pvm -> {
            VmProtectionGroup.ProtectedVmTask vmTask = new VmProtectionGroup.ProtectedVmTask();
            vmTask.key = pvm;
            vmTask.task = task(call, () -> {
               if (!Arrays.asList(refs(call.store(), call.self(), "protectedVm")).contains(pvm)
                     || !onProtectedSite(state(call.store(), call.self()))) {
                  throw new InvalidArgument("vms");
               }
               return unprotect(call.site(), call.self(), call.store().ref(pvm));
            });
            return vmTask;
         }).toArray(VmProtectionGroup.ProtectedVmTask[]::new);
      }

      /** Replaces the settings of the group (on its protected site) and its peer. */
      public ManagedObjectReference reconfigure(Call call, VmProtectionGroup.Settings settings) {
         return task(call, () -> {
            Store store = call.store();
            if (!onProtectedSite(state(store, call.self())) || settings == null || settings.name == null) {
               throw new InvalidArgument("settings");
            }
            setSettings(store, call.self(), settings);
            setSettings(peerSite(call.site()).store(), peerGroup(store, call.self()), settings);
            return null;
         });
      }

      public VmProtectionGroup.GroupProtectionData queryProtectionData(Call call,
            VmProtectionGroup.QueryProtectionDataSpec spec) {
         Store store = call.store();
         ManagedObjectReference group = call.self();
         VmProtectionGroup.GroupProtectionData data = new VmProtectionGroup.GroupProtectionData();
         data.state = state(store, group);
         data.peer = (VmProtectionGroup.Peer) store.get(group, "peer");
         data.providerDetails = (ProtectionGroup.ReplicationProviderGroupDetails) store.get(group, "providerDetails");
         data.protectVmsTaskList = (VmProtectionGroup.ProtectedVmTask[]) store.get(group, TASK_LISTS[0]);
         data.unprotectVmsTaskList = (VmProtectionGroup.ProtectedVmTask[]) store.get(group, TASK_LISTS[1]);
         data.repairVmsTaskList = (VmProtectionGroup.ProtectedVmTask[]) store.get(group, TASK_LISTS[2]);
         List<ManagedObjectReference> asked = spec == null || Boolean.TRUE.equals(spec.allProtectedVms)
               || spec.protectedVms == null ? null : Arrays.asList(spec.protectedVms);
         data.protectedVmData = Arrays.stream(refs(store, group, "protectedVm"))
               .filter(pvm -> asked == null || asked.contains(pvm)).map(pvm -> {
                  VmProtectionGroup.VmProtectionData item = new VmProtectionGroup.VmProtectionData();
                  item.key = pvm;
                  item.peer = (ProtectedVm.Peer) store.get(pvm, "peer");
                  item.providerDetails = (ProtectedVm.ReplicationProviderVmDetails) store.get(pvm, "providerDetails");
                  item.vmInfo = (ProtectedVm.VmInfo) store.get(pvm, "vmInfo");
                  item.productionVmInfo = (ProtectedVm.ProductionVmInfo) store.get(pvm, "productionVmInfo");
                  item.placeholderVmInfo = (ProtectedVm.PlaceholderVmInfo) store.get(pvm, "placeholderVmInfo");
                  item.recoveryLocationDetails =
                        (ProtectedVm.RecoveryLocationDetails) store.get(pvm, "recoveryLocationDetails");
                  return item;
               }).toArray(VmProtectionGroup.VmProtectionData[]::new);
         return data;
      }

      /** A task ending with how each VM (of the protected site) would be mirrored, and its mapping faults. */
      public ManagedObjectReference queryVmMirrorOptions(Call call, ManagedObjectReference[] vms) {
         return task(call, () -> {
            Object[] side = protectedSide(call.site(), call.self());
            Site site = (Site) side[0];
            Store store = site.store();
            return Arrays.stream(vms).map(ref -> {
               VmProtectionGroup.VmMirrorOptionResult result = new VmProtectionGroup.VmMirrorOptionResult();
               result.key = ref;
               ManagedObjectReference vm = store.ref(ref);
               if (vm == null || !groupVms(site, (ManagedObjectReference) side[1]).contains(vm)) {
                  result.faults = new MethodFault[] {new InvalidArgument("vms")};
                  return result;
               }
               ConfigInfo config = (ConfigInfo) store.get(vm, "config");
               result.value = new VmProtectionGroup.VmMirrorOption();
               result.value.name = config.getName();
               result.value.template = config.isTemplate();
               result.value.mirrorDevices = Arrays.stream(config.getHardware().getDevice()).map(device -> {
                  VmProtectionGroup.VmMirrorOption.MirrorDeviceOption option =
                        new VmProtectionGroup.VmMirrorOption.MirrorDeviceOption();
                  option.key = device.key;
                  option.label = device.deviceInfo.label;
                  option.option = new VmProtectionGroup.VmMirrorOption.BoolOption();
                  option.option.defaultValue = true;
                  option.option.selectable = !(device.backing instanceof VirtualDevice.FileBackingInfo);
                  return option;
               }).toArray(VmProtectionGroup.VmMirrorOption.MirrorDeviceOption[]::new);
               ManagedObjectReference folder = (ManagedObjectReference) store.get(vm, "parent");
               ManagedObjectReference pool = (ManagedObjectReference) store.get(vm, "resourcePool");
               MethodFault fault = mappingFault(store, mapped(site, "folderMapping", folder) == null ? folder : null,
                     mapped(site, "resourcePoolMapping", pool) == null ? pool : null);
               result.faults = fault == null ? null : new MethodFault[] {fault};
               return result;
            }).toArray(VmProtectionGroup.VmMirrorOptionResult[]::new);
         });
      }
   }

   public static final class ProtectedVms {
      /** Replaces the recovery settings of the protected VM (on the protected site). */
      public ManagedObjectReference reconfigureRecoveryLocationSettings(Call call,
            ProtectedVm.RecoveryLocationSettings settings) {
         return task(call, () -> {
            if (!onProtectedSite((Enum<?>) call.store().get(call.self(), "state")) || settings == null) {
               throw new InvalidArgument("settings");
            }
            call.store().set(call.self(), "recoveryLocationSettings", settings);
            return null;
         });
      }

      /** Makes the placeholder of the protected VM (on the recovery site) anew at the location. */
      public ManagedObjectReference repairPlaceholder(Call call, ManagedObjectReference host,
            ManagedObjectReference resourcePool, ManagedObjectReference scratchDatastore,
            ManagedObjectReference folder) {
         return task(call, () -> {
            Store store = call.store();
            if (onProtectedSite((Enum<?>) store.get(call.self(), "state"))) {
               throw new InvalidArgument("protectedVm");
            }
            ProtectedVm.PlaceholderVmInfo old = (ProtectedVm.PlaceholderVmInfo) store.get(call.self(),
                  "placeholderVmInfo");
            if (old.vm != null && store.exists(old.vm)) {
               throw new InvalidArgument("protectedVm");
            }
            VmProtectionGroup.PlaceholderVmLocation location = new VmProtectionGroup.PlaceholderVmLocation();
            location.hostSystem = host;
            location.resourcePool = resourcePool;
            location.folder = folder;
            Site other = peerSite(call.site());
            ManagedObjectReference vm = ((ProtectedVm.VmInfo) store.get(call.self(), "vmInfo")).vm;
            store.set(call.self(), "placeholderVmInfo", placeholder(other, call.site(), other.store().ref(vm),
                  location));
            return null;
         });
      }
   }

   public static final class Hbr {
      public HbrProvider.VmInfo[] getUnprotectedVmInfo(Call call, int offset, int count, String filter) {
         return unprotectedHbrVms(call.site()).stream()
               .filter(info -> filter == null || info.name.contains(filter)).skip(offset).limit(count)
               .toArray(HbrProvider.VmInfo[]::new);
      }
   }
}
