/*
 * Stand-in servers: the replication side of a site's SRM (internal dr API). In the site's store:
 * - the replication manager DrReplicationManager (replicationProvider, protectionGroupFolder,
 *   protectionGroup: every group of the site) and its providers: HBR (unprotectedVmCount), storage
 *   (array-based), vVol (its fault domain and replication groups, of the site's third VM) and
 *   storage-policy ABR; the HMS proxy (hmsServerInfo, remoteHmsServerInfo: the facts of the site's and the
 *   paired site's HMS);
 * - the group root folder DrFolder "DrReplicationRootFolder" and its sub-folder "Groups-<site>" (name,
 *   childEntity, parentEntity, peer.folder), paired with the folders of the paired site;
 * - protection groups, DrReplicationVmProtectionGroup and DrReplicationStorageProfileProtectionGroup:
 *   parentEntity, state, provider, settings, basicSettings, protectedVm, the three task lists, and
 *   the computed providerDetails (from the group's settings and the protected site's HMS
 *   replications, vVol replication groups, or array pairs of SrmStorage: array-based groups hold
 *   datastores, each its own datastore group), protectionInfo (storage-policy groups: their policies
 *   of Vc, a consistency group per datastore of the policies' VMs with the array pair replicating
 *   it, the skip lists), peer and peerBasicInfo. A group is created on its protected site (state active) with a peer on the
 *   paired site (state shadowing);
 * - protected VMs, DrReplicationProtectedVm: state, drVmIdentity, parent (its group), vmInfo, productionVmInfo,
 *   recoveryLocationSettings (protected site), placeholderVmInfo (recovery site: its placeholder VM
 *   in the paired VC, no VM and repairNeeded once that is gone, or the mapping fault that kept it from being
 *   made), the computed recoveryLocationDetails, providerDetails and peer.
 * Placeholders go where the protection spec says, else where the inventory mapper of the remote
 * site (its folderMappings and resourcePoolMappings) maps the VM's folder and resource pool.
 * Each change runs at once and answers a finished task (SrmStorage.task).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.KeyValuePair;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.hbrProvider.HmsProxy;
import com.vmware.vim.binding.dr.hbrProvider.ProtectedVmDetails;
import com.vmware.vim.binding.dr.hbrProvider.ReplicationInfo;
import com.vmware.vim.binding.dr.hbrProvider.fault.HmsGroupNotFound;
import com.vmware.vim.binding.dr.replication.HbrProvider;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.PiggybackVmInfo;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProvider;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.replication.VvolProvider;
import com.vmware.vim.binding.dr.replication.fault.MissingFolderAndResourcePoolMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingFolderMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingResourcePoolMapping;
import com.vmware.vim.binding.dr.spAbrProvider.CgDetails;
import com.vmware.vim.binding.dr.storage.ReplicatedDatastore;
import com.vmware.vim.binding.dr.storage.ReplicatedRdm;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroupStatus;
import com.vmware.vim.binding.dr.storageProvider.DatastoreRecoverySpec;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.dr.storageProvider.RdmRecoverySpec;
import com.vmware.vim.binding.dr.storageProvider.VmProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.fault.DatastoreNotReplicated;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.dr.vvolProvider.UnprotectedVmInfo;
import com.vmware.vim.binding.dr.vvolProvider.VmDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

/**
 * Imitates the replication side of SRM by keeping its managers, folders, providers, protection
 * groups and protected VMs as entries of each site's in-memory store, with derived properties such
 * as provider details registered as suppliers and no real replication, array or vVol software
 * behind them. The handler classes at the bottom answer the API calls against that store and run
 * each change through the helpers above. A group or protected VM is always created on the
 * protected site together with its shadowing peer on the paired site, whose store is written
 * directly.
 */
public final class SrmReplication {

   static final String MANAGER = "DrReplicationReplicationManager";
   static final String FOLDER = "DrFolder";
   static final String ROOT_FOLDER = "DrReplicationRootFolder";
   static final String SUB_FOLDER = "group-folder-1";
   static final String VM_GROUP = "DrReplicationVmProtectionGroup";
   static final String SP_GROUP = "DrReplicationStorageProfileProtectionGroup";
   static final String PROTECTED_VM = "DrReplicationProtectedVm";
   static final String HBR = "DrReplicationHbrProvider";
   static final String STORAGE = "DrReplicationStorageProvider";
   static final String VVOL = "DrReplicationVvolProvider";
   static final String SP_ABR = "DrReplicationStorageProfileAbrProvider";
   /** The skip lists of a storage-policy group: of VM keys and of consistency group keys. */
   private static final String[] SKIP = {"vmsToSkip", "cgsToSkip"};
   private static final String[] TASK_LISTS = {"protectVmsTaskList", "unprotectVmsTaskList", "repairVmsTaskList"};

   private SrmReplication() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ManagedObjectReference root = store.add(FOLDER, ROOT_FOLDER, guid, "name", "_replicationRoot",
            "childEntity", new ManagedObjectReference[0], "parentEntity", store.ref(Srm.INSTANCE));
      store.append(root, "childEntity", store.add(FOLDER, SUB_FOLDER, guid, "name", "Groups-" + site.name(),
            "parentEntity", root, "childEntity", new ManagedObjectReference[0]));
      ManagedObjectReference hbr = store.add(HBR, "DrHbrProvider", guid);
      store.set(hbr, "unprotectedVmCount", (Supplier<Integer>) () -> unprotectedHbrVms(site).size());
      ManagedObjectReference[] providers = {hbr, store.add(STORAGE, "DrStorageProvider", guid),
         vvol(site), store.add(SP_ABR, "DrStorageProfileAbrProvider", guid)};
      ServiceInstanceContent content = Srm.content(site);
      content.setReplicationManager(store.add(MANAGER, "DrReplicationManager", guid, "replicationProvider",
            providers, "protectionGroupFolder", root, "protectionGroup", new ManagedObjectReference[0]));
      content.setHmsProxy(store.add("DrHbrProviderHmsProxy", "DrHmsProxy", guid, "hmsServerInfo",
            (Supplier<Object>) () -> hmsServerInfo(site)));
      KeyValuePair vvol = new KeyValuePair();
      vvol.key = "vvolSupport";
      vvol.value = true;
      KeyValuePair[] capability = content.getCapability() == null ? new KeyValuePair[0] : content.getCapability();
      capability = Arrays.copyOf(capability, capability.length + 1);
      capability[capability.length - 1] = vvol;
      content.setCapability(capability);
      site.addHandler(ReplicationManager.class, new Manager());
      site.addHandler(VmProtectionGroup.class, new VmGroups());
      site.addHandler(StorageProfileProtectionGroup.class, new SpGroups());
      site.addHandler(ProtectedVm.class, new ProtectedVms());
      site.addHandler(HbrProvider.class, new Hbr());
      site.addHandler(VvolProvider.class, new Vvol());
      site.addHandler(StorageProvider.class, new Storage());
   }

   /**
    * The vVol provider with the site's fault domain and its replication group (domains,
    * replicationGroups), which replicates the site's third VM (replicatedVms).
    */
   private static ManagedObjectReference vvol(Site site) {
      Store store = site.store();
      String lower = site.name().toLowerCase();
      // Each site gets exactly one fixed fault domain, one fixed replication group and one fixed
      // replicated VM of its own store. SRM's vVol provider instead reports whatever domains,
      // replication groups and VMs the storage providers expose.
      DomainInfo domain = new DomainInfo();
      domain.id = new FaultDomainId("fd-" + lower);
      domain.name = "vVol-" + site.name();
      ReplicationGroupInfo group = new ReplicationGroupInfo();
      group.replicationGroup = new ReplicationGroupId(domain.id, new DeviceGroupId("rg-" + lower + "-1"));
      group.name = "RG-" + site.name() + "-1";
      domain.setSourceReplicationGroups(new ReplicationGroupInfo[] {group});
      VmInfo vm = new VmInfo();
      vm.key = store.ref(new ManagedObjectReference("VirtualMachine", "vm-19", null));
      vm.name = (String) store.get(vm.key, "name");
      vm.replicationGroups = new ReplicationGroupInfo[] {group};
      return store.add(VVOL, "DrVvolProvider", site.guid(World.SRM), "domains", new DomainInfo[] {domain},
            "replicationGroups", new ReplicationGroupInfo[] {group}, "replicatedVms",
            new VmInfo[] {vm});
   }

   /** Pairs the group folders and the HMS proxies of the site with those of the other (started) site. */
   static void pair(Site site, Site other) {
      for (String id : new String[] {ROOT_FOLDER, SUB_FOLDER}) {
         ManagedObjectReference folder = new ManagedObjectReference(FOLDER, id, null);
         Folder.Peer peer = new Folder.Peer();
         peer.folder = other.store().ref(folder);
         site.store().set(site.store().ref(folder), "peer", peer);
      }
      HmsProxy.HmsServerInfoByUuid remote = new HmsProxy.HmsServerInfoByUuid();
      remote.hmsServerInfo = hmsServerInfo(other);
      remote.setUuid(remote.hmsServerInfo.getUuid());
      site.store().set(Srm.content(site).getHmsProxy(), "remoteHmsServerInfo",
            new HmsProxy.HmsServerInfoByUuid[] {remote});
   }

   /** The facts of the site's HMS, as its service instance tells them. */
   private static HmsProxy.HmsServerInfo hmsServerInfo(Site site) {
      com.vmware.vim.binding.hms.ServiceInstanceContent hms =
            (com.vmware.vim.binding.hms.ServiceInstanceContent) site.store().get(Hms.INSTANCE, "content");
      HmsProxy.HmsServerInfo info = new HmsProxy.HmsServerInfo();
      info.setUuid(hms.getSiteUuid());
      info.setName(hms.getSiteName());
      return info;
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
         throw SrmExt.fault(new InvalidArgument(argument), argument + " " + ref + " is no "
               + (type == null ? "object" : type) + " of the site.");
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
            folder, "state", state);
      setSettings(store, group, settings);
      if (type.equals(VM_GROUP)) {
         store.set(group, "provider", provider);
         store.set(group, "protectedVm", new ManagedObjectReference[0]);
         for (String list : TASK_LISTS) {
            store.set(group, list, new VmProtectionGroup.ProtectedVmTask[0]);
         }
         store.set(group, "providerDetails", (Supplier<Object>) () -> providerDetails(site, group));
      } else {
         store.set(group, SKIP[0], new String[0]);
         store.set(group, SKIP[1], new String[0]);
         store.set(group, "protectionInfo", (Supplier<Object>) () -> protectionInfo(site, group));
      }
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
            if (ref.getType().equals(SP_GROUP)) {
               StorageProfileProtectionGroup.Peer info = new StorageProfileProtectionGroup.Peer();
               info.group = target;
               info.state = state(to.store(), target);
               info.protectionInfo = (StorageProfileProtectionGroup.ProtectionInfo) to.store().get(target,
                     "protectionInfo");
               return info;
            }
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
            : new Object[] {SrmStorage.peer(site), peerGroup(site.store(), group)};
   }

   /** What the group's provider tells about it, computed from the protected site's data. */
   private static ProtectionGroup.ReplicationProviderGroupDetails providerDetails(Site site,
         ManagedObjectReference group) {
      Object[] side = protectedSide(site, group);
      Site protectedSite = (Site) side[0];
      ManagedObjectReference provider = (ManagedObjectReference) site.store().get(group, "provider");
      VmProtectionGroup.Settings settings = (VmProtectionGroup.Settings) site.store().get(group, "settings");
      if (provider.getType().equals(VVOL)) {
         return vvolDetails(protectedSite, (ManagedObjectReference) side[1], settings);
      }
      if (provider.getType().equals(STORAGE)) {
         com.vmware.vim.binding.dr.storageProvider.GroupSettings abr =
               (com.vmware.vim.binding.dr.storageProvider.GroupSettings) settings.providerSettings;
         return protectedSite == site ? abrDetails(site, abr) : abrRecoveryDetails(site, protectedSite, abr);
      }
      if (provider.getType().equals(HBR)) {
         GroupDetails details = new GroupDetails();
         details.setProtectedHmsUuid(protectedSite.guid(World.HMS));
         details.setRecoveryHmsUuid(SrmStorage.peer(protectedSite).guid(World.HMS));
         details.associatedVm = Arrays.stream(associatedVms(settings)).map(vm -> {
            GroupDetails.AssociatedVmInfo info = new GroupDetails.AssociatedVmInfo();
            info.key = vm;
            info.replicationInfo = replicationInfo(protectedSite.store(), vm);
            info.replicationInfoFault = info.replicationInfo == null ? SrmExt.fault(new HmsGroupNotFound(),
                  "The HMS does not replicate VM " + vm.getValue() + ".") : null;
            return info;
         }).toArray(GroupDetails.AssociatedVmInfo[]::new);
         details.replicationErrors = (int) Arrays.stream(details.associatedVm)
               .filter(info -> info.replicationInfo == null).count();
         return details;
      }
      return null;
   }

   /**
    * What the storage provider tells about an array-based group on its protected site: its
    * datastores (each its own datastore group), the VMs on them, the pair's replicated datastores
    * among them, and an issue for each datastore the pair does not replicate.
    */
   private static GroupProtectionDetails abrDetails(Site site,
         com.vmware.vim.binding.dr.storageProvider.GroupSettings settings) {
      Store store = site.store();
      GroupProtectionDetails details = new GroupProtectionDetails();
      details.array = settings.array;
      details.datastore = settings.datastore == null ? new ManagedObjectReference[0] : settings.datastore;
      List<ReplicatedDatastore> replicated = replicatedDatastores(store, settings.array);
      details.replicatedDatastore = replicated.stream().filter(d -> Arrays.asList(details.datastore).contains(d.datastore))
            .toArray(ReplicatedDatastore[]::new);
      details.replicatedRdm = new ReplicatedRdm[0];
      details.datastoreGroup = Arrays.stream(details.datastore).map(ds -> datastoreGroup(site, settings.array, ds))
            .toArray(DatastoreGroup[]::new);
      details.vm = Arrays.stream(details.datastore).flatMap(ds -> Arrays.stream(refs(store, ds, "vm"))).distinct()
            .toArray(ManagedObjectReference[]::new);
      details.configurationIssue = Arrays.stream(details.datastore)
            .filter(ds -> replicated.stream().noneMatch(d -> d.datastore.equals(ds))).map(ds -> {
               DatastoreNotReplicated issue = new DatastoreNotReplicated();
               issue.setDatastore(ds);
               issue.setDsName((String) store.get(ds, "name"));
               issue.setMessage("The array pair does not replicate datastore " + issue.getDsName() + ".");
               return issue;
            }).toArray(MethodFault[]::new);
      return details;
   }

   /** What the storage provider tells about an array-based group on its recovery site: the peer pair and datastores. */
   private static GroupRecoveryDetails abrRecoveryDetails(Site site, Site protectedSite,
         com.vmware.vim.binding.dr.storageProvider.GroupSettings settings) {
      GroupRecoveryDetails details = new GroupRecoveryDetails();
      details.array = site.store().ref((ManagedObjectReference) protectedSite.store().read(settings.array,
            "peer.arrayPair"));
      details.datastore = Arrays.stream(settings.datastore == null ? new ManagedObjectReference[0]
            : settings.datastore).map(ds -> {
               DatastoreRecoverySpec spec = new DatastoreRecoverySpec();
               spec.setProtectedDatastore(new ManagedObjectReference[] {ds});
               spec.setProtectedName((String) protectedSite.store().get(ds, "name"));
               return spec;
            }).toArray(DatastoreRecoverySpec[]::new);
      details.rdm = new RdmRecoverySpec[0];
      return details;
   }

   /** The array pairs of the site's array managers. */
   private static Stream<ManagedObjectReference> arrayPairs(Site site) {
      return Arrays.stream(refs(site.store(), Srm.content(site).getStorageManager(), "arrayManager"))
            .flatMap(manager -> Arrays.stream(refs(site.store(), manager, "arrayPair")));
   }

   /** The datastores the array pair replicates (once its devices are discovered). */
   private static List<ReplicatedDatastore> replicatedDatastores(Store store, ManagedObjectReference pair) {
      ReplicatedDatastore[] datastores = pair == null ? null : (ReplicatedDatastore[]) store.get(pair,
            "replicatedDatastore");
      return datastores == null ? Collections.emptyList() : Arrays.asList(datastores);
   }

   /** The datastore as a datastore group of the pair: its VMs and the site's array-based groups holding it. */
   private static DatastoreGroup datastoreGroup(Site site, ManagedObjectReference pair, ManagedObjectReference ds) {
      Store store = site.store();
      DatastoreGroup group = new DatastoreGroup();
      group.key = "dsg-" + ds.getValue();
      group.array = pair;
      group.status = DatastoreGroupStatus.complete;
      group.datastore = new ManagedObjectReference[] {ds};
      group.vm = Arrays.stream(refs(store, ds, "vm")).map(vm -> {
         DatastoreGroup.VmInfo info = new DatastoreGroup.VmInfo();
         info.vm = vm;
         info.datastore = refs(store, vm, "datastore");
         return info;
      }).toArray(DatastoreGroup.VmInfo[]::new);
      group.rdm = new DatastoreGroup.RdmKey[0];
      group.protectionGroup = Arrays.stream(refs(store, manager(site), "protectionGroup"))
            .filter(g -> onProtectedSite(state(store, g)) && abrDatastores(store, g).contains(ds))
            .toArray(ManagedObjectReference[]::new);
      return group;
   }

   /** The datastores an array-based group of the site holds (none for other groups). */
   private static List<ManagedObjectReference> abrDatastores(Store store, ManagedObjectReference group) {
      Object settings = store.get(group, "settings");
      Object provider = settings instanceof VmProtectionGroup.Settings
            ? ((VmProtectionGroup.Settings) settings).providerSettings : null;
      return provider instanceof com.vmware.vim.binding.dr.storageProvider.GroupSettings
            && ((com.vmware.vim.binding.dr.storageProvider.GroupSettings) provider).datastore != null
            ? Arrays.asList(((com.vmware.vim.binding.dr.storageProvider.GroupSettings) provider).datastore)
            : Collections.emptyList();
   }

   /** The datastore groups of the pair that no array-based group of the site holds. */
   private static DatastoreGroup[] unassigned(Site site, ManagedObjectReference pair) {
      return replicatedDatastores(site.store(), pair).stream().map(d -> datastoreGroup(site, pair, d.datastore))
            .filter(group -> group.protectionGroup.length == 0).toArray(DatastoreGroup[]::new);
   }

   /** What the vVol provider tells about the group: its replication groups and their VMs, protected or not. */
   private static com.vmware.vim.binding.dr.vvolProvider.GroupDetails vvolDetails(Site site,
         ManagedObjectReference group, VmProtectionGroup.Settings settings) {
      List<ReplicationGroupId> ids = settings.providerSettings instanceof
            com.vmware.vim.binding.dr.vvolProvider.GroupSettings && ((com.vmware.vim.binding.dr.vvolProvider
                  .GroupSettings) settings.providerSettings).replicationGroups != null
            ? Arrays.asList(((com.vmware.vim.binding.dr.vvolProvider.GroupSettings) settings.providerSettings)
                  .replicationGroups) : Collections.emptyList();
      ManagedObjectReference provider = refs(site.store(), manager(site), "replicationProvider")[2];
      com.vmware.vim.binding.dr.vvolProvider.GroupDetails details =
            new com.vmware.vim.binding.dr.vvolProvider.GroupDetails();
      details.domain = ids.isEmpty() ? null : ids.get(0).faultDomainId;
      details.replicationGroups = Arrays.stream((ReplicationGroupInfo[]) site.store().get(provider,
            "replicationGroups")).filter(rg -> ids.contains(rg.replicationGroup)).toArray(ReplicationGroupInfo[]::new);
      List<VmDetails> protectedVms = new ArrayList<>();
      List<VmInfo> unprotectedVms = new ArrayList<>();
      for (VmInfo vm : (VmInfo[]) site
            .store().get(provider, "replicatedVms")) {
         if (ids.contains(vm.replicationGroups[0].replicationGroup)) {
            if (group != null && protectedVm(site.store(), group, vm.key) != null) {
               VmDetails vmDetails =
                     new VmDetails();
               vmDetails.sourceVmInfo = vm;
               protectedVms.add(vmDetails);
            } else {
               unprotectedVms.add(vm);
            }
         }
      }
      details.vmDetails = protectedVms.toArray(new VmDetails[0]);
      details.unprotectedVms = unprotectedVms.toArray(new VmInfo[0]);
      details.faults = new com.vmware.vim.binding.dr.vvolProvider.GroupDetails.Faults();
      return details;
   }

   /**
    * What a storage-policy group protects, from the protected site's policies: their VMs and the
    * VMs that share the policies' datastores (one consistency group per datastore), with the
    * group's skip lists.
    */
   private static StorageProfileProtectionGroup.ProtectionInfo protectionInfo(Site site, ManagedObjectReference group) {
      Site protectedSite = (Site) protectedSide(site, group)[0];
      Store store = protectedSite.store();
      StorageProfileProtectionGroup.Settings settings =
            (StorageProfileProtectionGroup.Settings) site.store().get(group, "settings");
      StorageProfileProtectionGroup.ProtectionInfo info = new StorageProfileProtectionGroup.ProtectionInfo();
      info.vmsToSkip = (String[]) site.store().get(group, SKIP[0]);
      info.cgsToSkip = (String[]) site.store().get(group, SKIP[1]);
      Map<ManagedObjectReference, String> policyOfVm = new LinkedHashMap<>();
      List<StorageProfileProtectionGroup.StorageProfileInfo> policies = new ArrayList<>();
      for (ProfileId id : settings.storageProfile) {
         ManagedObjectReference ref = store.ref(new ManagedObjectReference(Vc.PROFILE, id.uniqueId, null));
         StorageProfileProtectionGroup.StorageProfileInfo policy = new StorageProfileProtectionGroup.StorageProfileInfo();
         policy.key = id.uniqueId;
         if (ref == null || !Boolean.TRUE.equals(store.get(ref, "replicated"))) {
            policy.error = new MethodFault[] {SrmExt.fault(new InvalidArgument("storageProfile"),
                  "The storage policy " + id.uniqueId + " is unknown or not replicated.")};
         } else {
            Arrays.stream(refs(store, ref, "entity")).forEach(vm -> policyOfVm.put(vm, id.uniqueId));
         }
         policy.name = ref == null ? null : ((Profile) store.get(ref, "content")).getName();
         policies.add(policy);
      }
      Map<ManagedObjectReference, Set<String>> groups = new LinkedHashMap<>();
      policyOfVm.forEach((vm, policy) -> groups.computeIfAbsent(refs(store, vm, "datastore")[0],
            datastore -> new LinkedHashSet<>()).add(policy));
      List<StorageProfileProtectionGroup.VmInfo> vms = new ArrayList<>();
      info.consistencyGroupProtectionInfo = groups.entrySet().stream().map(entry -> {
         StorageProfileProtectionGroup.ConsistencyGroupInfo cg = new StorageProfileProtectionGroup.ConsistencyGroupInfo();
         cg.key = "cg-" + entry.getKey().getValue();
         cg.name = "CG-" + store.get(entry.getKey(), "name");
         cg.storageProfile = entry.getValue().toArray(new String[0]);
         CgDetails details = new CgDetails();
         details.vmMigrationSupported = false;
         // the site's array pair that replicates the datastore, and its peer pair at the recovery site
         details.setProtectedArrayPair(arrayPairs(protectedSite).filter(pair -> replicatedDatastores(store, pair)
               .stream().anyMatch(d -> d.datastore.equals(entry.getKey()))).findFirst().orElse(null));
         details.setRecoveryArrayPair(details.getProtectedArrayPair() == null ? null
               : (ManagedObjectReference) store.read(details.getProtectedArrayPair(), "peer.arrayPair"));
         cg.providerDetails = details;
         for (ManagedObjectReference vm : refs(store, entry.getKey(), "vm")) {
            StorageProfileProtectionGroup.VmInfo vmInfo = new StorageProfileProtectionGroup.VmInfo();
            vmInfo.key = ((ConfigInfo) store.get(vm, "config")).getInstanceUuid();
            vmInfo.vcMoRef = vm;
            vmInfo.name = (String) store.get(vm, "name");
            vmInfo.storageProfile = policyOfVm.get(vm);
            vmInfo.consistencyGroup = cg.key;
            vmInfo.state = StorageProfileProtectionGroup.VmState.activeVm;
            vmInfo.providerDetails = new StorageProfileProtectionGroup.ReplicationProviderVmDetails();
            vmInfo.providerDetails.migrationSupported = false;
            vms.add(vmInfo);
         }
         return cg;
      }).toArray(StorageProfileProtectionGroup.ConsistencyGroupInfo[]::new);
      info.storageProfileProtectionInfo = policies.toArray(new StorageProfileProtectionGroup.StorageProfileInfo[0]);
      info.vmProtectionInfo = vms.toArray(new StorageProfileProtectionGroup.VmInfo[0]);
      return info;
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
      } else if (details instanceof GroupProtectionDetails) {
         vms.addAll(Arrays.asList(((GroupProtectionDetails) details).vm));
      } else if (details instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
         com.vmware.vim.binding.dr.vvolProvider.GroupDetails vvol =
               (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) details;
         Arrays.stream(vvol.vmDetails).forEach(vm -> vms.add(vm.sourceVmInfo.key));
         Arrays.stream(vvol.unprotectedVms).forEach(vm -> vms.add(vm.key));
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

   /** The group on its protected site (of the manager's) that protects the VM, or null. */
   static ManagedObjectReference protectingGroup(Store store, ManagedObjectReference manager,
         ManagedObjectReference vm) {
      return Arrays.stream(refs(store, manager, "protectionGroup"))
            .filter(g -> onProtectedSite(state(store, g)) && protectedVm(store, g, vm) != null).findFirst().orElse(null);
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
      if (!onProtectedSite(state(store, group)) || vm == null || !groupVms(site, group).contains(vm)) {
         throw SrmExt.fault(new InvalidArgument("vm"), "The group cannot protect " + spec.vm + ".");
      }
      ManagedObjectReference holder = protectingGroup(store, manager(site), vm);
      if (holder != null) {
         throw SrmExt.fault(new InvalidArgument("vm"), "The VM " + vm.getValue() + " is protected by the group '"
               + ((ProtectionGroup.Settings) store.get(holder, "basicSettings")).name + "'.");
      }
      Site other = SrmStorage.peer(site);
      ProtectedVm.PlaceholderVmInfo placeholder = placeholder(site, other, vm, spec.recoverySpec == null ? null
            : spec.recoverySpec.placeholderVmLocation);
      ConfigInfo config = (ConfigInfo) store.get(vm, "config");
      ProtectedVm.VmInfo vmInfo = new ProtectedVm.VmInfo();
      vmInfo.vm = vm;
      vmInfo.name = (String) store.get(vm, "name");
      vmInfo.instanceUuid = config.getInstanceUuid();
      vmInfo.replicableDevice = config.getHardware().getDevice();
      ProtectedVm.ProductionVmInfo production = new ProtectedVm.ProductionVmInfo();
      production.template = config.isTemplate();
      production.guestId = (String) store.read(vm, "guest.guestId");
      ProtectedVm.RecoveryLocationSettings settings = spec.recoverySpec == null
            || spec.recoverySpec.recoveryLocationSettings == null ? new ProtectedVm.RecoveryLocationSettings()
            : spec.recoverySpec.recoveryLocationSettings;
      // drVmIdentity: the identity the plans know the VM by at both sites (its instance uuid); parent: its group
      ManagedObjectReference pvm = store.create(PROTECTED_VM, "protected-vm", site.guid(World.SRM), "state",
            ProtectedVm.State.active, "vmInfo", vmInfo, "productionVmInfo", production, "recoveryLocationSettings",
            settings, "drVmIdentity", vmInfo.instanceUuid, "parent", group);
      ManagedObjectReference rpvm = other.store().create(PROTECTED_VM, "protected-vm", other.guid(World.SRM),
            "state", ProtectedVm.State.shadowing, "vmInfo", vmInfo, "productionVmInfo", production,
            "drVmIdentity", vmInfo.instanceUuid, "parent", peerGroup(store, group));
      setPlaceholder(other.store(), rpvm, placeholder);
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
         from.set(ref, "providerDetails", (Supplier<Object>) () -> vmDetails(site, group, vm));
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

   /**
    * Sets the placeholder of the protected VM (on the recovery site); once its VM is gone it names
    * no VM and needs repair.
    */
   private static void setPlaceholder(Store store, ManagedObjectReference pvm, ProtectedVm.PlaceholderVmInfo info) {
      store.set(pvm, "placeholderVmInfo", (Supplier<Object>) () -> {
         if (info.vm != null && !store.exists(info.vm)) {
            info.vm = null;
            info.repairNeeded = true;
         }
         return info;
      });
   }

   /** What the provider tells about the protected VM on the protected site. */
   private static ProtectedVm.ReplicationProviderVmDetails vmDetails(Site site, ManagedObjectReference group,
         ManagedObjectReference vm) {
      Object details = site.store().get(group, "providerDetails");
      if (details instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
         VmDetails result = new VmDetails();
         result.sourceVmInfo = Arrays.stream(((com.vmware.vim.binding.dr.vvolProvider.GroupDetails) details).vmDetails)
               .map(vmDetails -> vmDetails.sourceVmInfo).filter(info -> info.key.equals(vm)).findFirst().orElse(null);
         return result;
      }
      if (details instanceof GroupProtectionDetails) {
         VmProtectionDetails abr = new VmProtectionDetails();
         abr.configurationIssue = new MethodFault[0];
         return abr;
      }
      ManagedObjectReference replication = Hms.replication(site.store(), vm);
      if (details instanceof GroupDetails) {
         ProtectedVmDetails hbr = new ProtectedVmDetails();
         hbr.hmsGroup = replication;
         hbr.replicationInfo = replicationInfo(site.store(), vm);
         if (replication == null) {
            HmsGroupNotFound fault = new HmsGroupNotFound();
            fault.setVmName((String) site.store().get(vm, "name"));
            fault.setMessage(fault.getVmName() + " is not configured for replication.");
            hbr.replicationInfoFault = fault;
         }
         return hbr;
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
            : mapped(site, "folderMappings", sourceFolder);
      ManagedObjectReference pool = location != null && location.resourcePool != null
            ? stored(target, location.resourcePool) : host != null
                  ? (ManagedObjectReference) target.get((ManagedObjectReference) target.get(host, "parent"),
                        "resourcePool")
                  : mapped(site, "resourcePoolMappings", sourcePool);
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
      Summary.ConfigSummary path = new Summary.ConfigSummary();
      path.setVmPathName("[" + target.get(refs(target, info.host, "datastore")[0], "name") + "] " + config.getName()
            + "/" + config.getName() + ".vmx");
      Summary summary = new Summary();
      summary.setConfig(path);
      info.vm = target.create("VirtualMachine", "vm", folder.getServerGuid(), "name", config.getName(), "parent",
            folder, "resourcePool", pool, "config", config, "runtime", runtime, "summary", summary);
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
         fault.setMessage("No inventory mapping of folder '" + fault.getFolderName() + "' and resource pool '"
               + fault.getResourcePoolName() + "'.");
         return fault;
      }
      if (folder != null) {
         MissingFolderMapping fault = new MissingFolderMapping();
         fault.setFolder(folder);
         fault.setFolderName((String) store.get(folder, "name"));
         fault.setMessage("No inventory mapping of folder '" + fault.getFolderName() + "'.");
         return fault;
      }
      if (pool != null) {
         MissingResourcePoolMapping fault = new MissingResourcePoolMapping();
         fault.setResourcePool(pool);
         fault.setResourcePoolName((String) store.get(pool, "name"));
         fault.setMessage("No inventory mapping of resource pool '" + fault.getResourcePoolName() + "'.");
         return fault;
      }
      return null;
   }

   /**
    * The paired VC's object that the site's inventory mapper maps the object (or its nearest mapped
    * parent) to, or null.
    */
   private static ManagedObjectReference mapped(Site site, String mappings, ManagedObjectReference primary) {
      Object mapper = site.store().get(remoteSite(site), "inventoryMapper");
      Object[] all = mapper == null ? null : (Object[]) site.store().get((ManagedObjectReference) mapper, mappings);
      if (primary == null) {
         return null;
      }
      for (Object mapping : all == null ? new Object[0] : all) {
         ManagedObjectReference[] objects = mapping instanceof InventoryMapperBase.FolderMapping
               ? new ManagedObjectReference[] {((InventoryMapperBase.FolderMapping) mapping).primaryObject,
                  ((InventoryMapperBase.FolderMapping) mapping).secondaryObject}
               : new ManagedObjectReference[] {((InventoryMapperBase.ResourcePoolMapping) mapping).primaryObject,
                  ((InventoryMapperBase.ResourcePoolMapping) mapping).secondaryObject};
         if (primary.equals(objects[0])) {
            return SrmStorage.peer(site).store().ref(objects[1]);
         }
      }
      return mapped(site, mappings, (ManagedObjectReference) site.store().get(primary, "parent"));
   }

   /** Removes the protection of the protected VM (on the protected site), with its peer and placeholder. */
   private static Object unprotect(Site site, ManagedObjectReference group, ManagedObjectReference pvm) {
      Store store = site.store();
      Store other = SrmStorage.peer(site).store();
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
         return SrmStorage.task(call, "dr.task", () -> {
            ManagedObjectReference checkedProvider = checked(call.store(), provider, null, "provider");
            if (checkedProvider.getType().equals(STORAGE)) {
               Object abr = settings.providerSettings;
               checked(call.store(), abr instanceof com.vmware.vim.binding.dr.storageProvider.GroupSettings
                     ? ((com.vmware.vim.binding.dr.storageProvider.GroupSettings) abr).array : null,
                     SrmStorage.ARRAY_PAIR, "settings.providerSettings.array");
            }
            return create(call, VM_GROUP, location, settings, checkedProvider, remoteSite);
         });
      }

      public ManagedObjectReference createStorageProfileProtectionGroup(Call call, ManagedObjectReference location,
            StorageProfileProtectionGroup.Settings settings, ManagedObjectReference remoteSite) {
         return SrmStorage.task(call, "dr.task", () -> {
            for (StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry entry
                  : settings.providerSettingsMap == null ? new StorageProfileProtectionGroup
                        .ReplicationProviderGroupSettingsEntry[0] : settings.providerSettingsMap) {
               checked(call.store(), entry.key, SP_ABR, "settings.providerSettingsMap");
            }
            if (settings.storageProfile == null || settings.storageProfile.length == 0) {
               throw SrmExt.fault(new InvalidArgument("settings.storageProfile"), "The group needs a storage policy.");
            }
            return create(call, SP_GROUP, location, settings, null, remoteSite);
         });
      }

      private static ManagedObjectReference create(Call call, String type, ManagedObjectReference location,
            ProtectionGroup.Settings settings, ManagedObjectReference provider, ManagedObjectReference remoteSite) {
         Store store = call.store();
         ManagedObjectReference folder = checked(store, location, FOLDER, "location");
         checked(store, remoteSite, null, "remoteSite");
         if (settings.name == null) {
            throw SrmExt.fault(new InvalidArgument("settings.name"), "A protection group needs a name.");
         }
         if (Arrays.stream(refs(store, manager(call.site()), "protectionGroup"))
               .anyMatch(g -> settings.name.equals(((ProtectionGroup.Settings) store.get(g, "basicSettings")).name))) {
            throw SrmExt.fault(new DuplicateName(), "A protection group named '" + settings.name + "' exists.");
         }
         Site other = SrmStorage.peer(call.site());
         ManagedObjectReference group = addGroup(call.site(), type, folder, settings, provider,
               ProtectionGroup.State.active);
         ManagedObjectReference peer = addGroup(other, type, ((Folder.Peer) store.get(folder, "peer")).folder,
               settings, provider == null ? null : other.store().ref(provider), ProtectionGroup.State.shadowing);
         link(call.site(), group, other, peer);
         return group;
      }

      /** Unprotects the VMs of the group (on its protected site) and removes it and its peer. */
      public ReplicationManager.GroupAndVmsTasks unprotectAndRemoveProtectionGroup(Call call,
            ManagedObjectReference group) {
         Store store = call.store();
         ManagedObjectReference checkedGroup = stored(store, group);
         ReplicationManager.GroupAndVmsTasks result = new ReplicationManager.GroupAndVmsTasks();
         if (checkedGroup == null || !onProtectedSite(state(store, checkedGroup))) {
            result.groupTask = SrmStorage.task(call, "dr.task", () -> {
               throw SrmExt.fault(new InvalidArgument("group"), "No protection group " + group
                     + " on its protected site.");
            });
            return result;
         }
         result.vmTasks = Arrays.stream(refs(store, checkedGroup, "protectedVm")).map(pvm -> {
            VmProtectionGroup.ProtectedVmTask vmTask = new VmProtectionGroup.ProtectedVmTask();
            vmTask.key = pvm;
            vmTask.task = SrmStorage.task(call, "dr.task", () -> unprotect(call.site(), checkedGroup, pvm));
            return vmTask;
         }).toArray(VmProtectionGroup.ProtectedVmTask[]::new);
         result.groupTask = SrmStorage.task(call, "dr.task", () -> {
            Site other = SrmStorage.peer(call.site());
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
            vmTask.task = SrmStorage.task(call, "dr.task", () -> protect(call.site(), call.self(), spec));
            return vmTask;
         }).toArray(VmProtectionGroup.VmTask[]::new);
      }

      public VmProtectionGroup.ProtectedVmTask[] unprotectVms(Call call, ManagedObjectReference[] vms) {
         return Arrays.stream(vms).map(pvm -> {
            VmProtectionGroup.ProtectedVmTask vmTask = new VmProtectionGroup.ProtectedVmTask();
            vmTask.key = pvm;
            vmTask.task = SrmStorage.task(call, "dr.task", () -> {
               if (!Arrays.asList(refs(call.store(), call.self(), "protectedVm")).contains(pvm)
                     || !onProtectedSite(state(call.store(), call.self()))) {
                  throw SrmExt.fault(new InvalidArgument("vms"), "The group does not protect " + pvm + ".");
               }
               return unprotect(call.site(), call.self(), call.store().ref(pvm));
            });
            return vmTask;
         }).toArray(VmProtectionGroup.ProtectedVmTask[]::new);
      }

      /** Replaces the settings of the group (on its protected site) and its peer. */
      public ManagedObjectReference reconfigure(Call call, VmProtectionGroup.Settings settings) {
         return SrmStorage.task(call, "dr.task", () -> {
            Store store = call.store();
            if (!onProtectedSite(state(store, call.self())) || settings == null || settings.name == null) {
               throw SrmExt.fault(new InvalidArgument("settings"), "The group takes settings with a name, at its "
                     + "protected site.");
            }
            setSettings(store, call.self(), settings);
            setSettings(SrmStorage.peer(call.site()).store(), peerGroup(store, call.self()), settings);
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
         return SrmStorage.task(call, "dr.task", () -> {
            Object[] side = protectedSide(call.site(), call.self());
            Site site = (Site) side[0];
            Store store = site.store();
            return Arrays.stream(vms).map(ref -> {
               VmProtectionGroup.VmMirrorOptionResult result = new VmProtectionGroup.VmMirrorOptionResult();
               result.key = ref;
               ManagedObjectReference vm = store.ref(ref);
               if (vm == null || !groupVms(site, (ManagedObjectReference) side[1]).contains(vm)) {
                  result.faults = new MethodFault[] {SrmExt.fault(new InvalidArgument("vms"),
                        "The group cannot protect " + ref.getValue() + ".")};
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
               MethodFault fault = mappingFault(store, mapped(site, "folderMappings", folder) == null ? folder : null,
                     mapped(site, "resourcePoolMappings", pool) == null ? pool : null);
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
         return SrmStorage.task(call, "dr.task", () -> {
            if (!onProtectedSite((Enum<?>) call.store().get(call.self(), "state")) || settings == null) {
               throw SrmExt.fault(new InvalidArgument("settings"), "The protected VM takes recovery settings at its "
                     + "protected site.");
            }
            call.store().set(call.self(), "recoveryLocationSettings", settings);
            return null;
         });
      }

      /**
       * Makes the missing placeholder of the protected VM (on the recovery site) anew at the location,
       * by default where the old one was.
       */
      public ManagedObjectReference repairPlaceholder(Call call, ManagedObjectReference host,
            ManagedObjectReference resourcePool, ManagedObjectReference scratchDatastore,
            ManagedObjectReference folder) {
         return SrmStorage.task(call, "dr.task", () -> {
            Store store = call.store();
            if (onProtectedSite((Enum<?>) store.get(call.self(), "state"))) {
               throw SrmExt.fault(new InvalidArgument("protectedVm"), "A placeholder is repaired at the recovery site.");
            }
            ProtectedVm.PlaceholderVmInfo old = (ProtectedVm.PlaceholderVmInfo) store.get(call.self(),
                  "placeholderVmInfo");
            if (old.vm != null && store.exists(old.vm)) {
               throw SrmExt.fault(new InvalidArgument("protectedVm"), "The placeholder VM " + old.vm.getValue()
                     + " exists.");
            }
            VmProtectionGroup.PlaceholderVmLocation location = new VmProtectionGroup.PlaceholderVmLocation();
            location.hostSystem = host != null ? host : old.host;
            location.resourcePool = resourcePool != null ? resourcePool : old.resourcePool;
            location.folder = folder != null ? folder : old.folder;
            Site other = SrmStorage.peer(call.site());
            ManagedObjectReference vm = ((ProtectedVm.VmInfo) store.get(call.self(), "vmInfo")).vm;
            setPlaceholder(store, call.self(), placeholder(other, call.site(), other.store().ref(vm), location));
            return null;
         });
      }
   }

   public static final class SpGroups {
      /** Per consistency group of the group: its VMs that no policy of the group holds. */
      public StorageProfileProtectionGroup.CgPiggybackInfo[] queryPiggybackVms(Call call) {
         StorageProfileProtectionGroup.ProtectionInfo info = protectionInfo(call.site(), call.self());
         return Arrays.stream(info.consistencyGroupProtectionInfo).map(cg -> {
            StorageProfileProtectionGroup.CgPiggybackInfo piggyback = new StorageProfileProtectionGroup.CgPiggybackInfo();
            piggyback.cgId = cg.key;
            piggyback.piggybackVms = Arrays.stream(info.vmProtectionInfo)
                  .filter(vm -> vm.consistencyGroup.equals(cg.key) && vm.storageProfile == null).map(vm -> {
                     PiggybackVmInfo result = new PiggybackVmInfo();
                     result.vmRef = vm.vcMoRef;
                     result.name = vm.name;
                     return result;
                  }).toArray(PiggybackVmInfo[]::new);
            return piggyback;
         }).toArray(StorageProfileProtectionGroup.CgPiggybackInfo[]::new);
      }

      public void addVmToSkip(Call call, String vmKey) {
         skip(call, 0, vmKey, true);
      }

      public Boolean removeVmToSkip(Call call, String vmKey) {
         return skip(call, 0, vmKey, false);
      }

      public void addCgToSkip(Call call, String cgId) {
         skip(call, 1, cgId, true);
      }

      public Boolean removeCgToSkip(Call call, String cgId) {
         return skip(call, 1, cgId, false);
      }

      /** Adds the key of a VM (list 0) or consistency group (1) of the group to its skip list, or removes it. */
      private static Boolean skip(Call call, int list, String key, boolean add) {
         StorageProfileProtectionGroup.ProtectionInfo info = protectionInfo(call.site(), call.self());
         Stream<String> keys = list == 0 ? Arrays.stream(info.vmProtectionInfo).map(vm -> vm.key)
               : Arrays.stream(info.consistencyGroupProtectionInfo).map(cg -> cg.key);
         if (keys.noneMatch(key::equals)) {
            throw SrmExt.fault(new InvalidArgument(list == 0 ? "vmKey" : "cgId"), "The group has no "
                  + (list == 0 ? "VM " : "consistency group ") + key + ".");
         }
         Set<String> skipped = new LinkedHashSet<>(Arrays.asList((String[]) call.store().get(call.self(), SKIP[list])));
         boolean changed = add ? skipped.add(key) : skipped.remove(key);
         call.store().set(call.self(), SKIP[list], skipped.toArray(new String[0]));
         return changed;
      }
   }

   public static final class Storage {
      /** The array pairs of the site with datastore groups no group holds. */
      public ManagedObjectReference[] queryUnassignedDatastoreGroupArrays(Call call) {
         return arrayPairs(call.site()).filter(pair -> unassigned(call.site(), pair).length > 0)
               .toArray(ManagedObjectReference[]::new);
      }

      public DatastoreGroup[] queryUnassignedDatastoreGroups(Call call, ManagedObjectReference arrayPair) {
         return unassigned(call.site(), checked(call.store(), arrayPair, SrmStorage.ARRAY_PAIR, "arrayPair"));
      }
   }

   public static final class Vvol {
      public DomainInfo[] getDomains(Call call) {
         return (DomainInfo[]) call.store().get(call.self(), "domains");
      }

      /** Per replication group of the domains: its VMs that no group protects, and the group holding it. */
      public UnprotectedVmInfo[] getUnprotectedVms(Call call, FaultDomainId[] domains) {
         Store store = call.store();
         List<FaultDomainId> asked = Arrays.asList(domains);
         return Arrays.stream((ReplicationGroupInfo[]) store.get(call.self(), "replicationGroups"))
               .filter(rg -> asked.contains(rg.replicationGroup.faultDomainId)).map(rg -> {
                  UnprotectedVmInfo info = new UnprotectedVmInfo();
                  info.setReplicationGroup(rg);
                  for (ManagedObjectReference group : refs(store, manager(call.site()), "protectionGroup")) {
                     Object details = store.get(group, "providerDetails");
                     if (onProtectedSite(state(store, group)) && details instanceof
                           com.vmware.vim.binding.dr.vvolProvider.GroupDetails && Arrays.asList(
                           ((com.vmware.vim.binding.dr.vvolProvider.GroupDetails) details).replicationGroups).contains(rg)) {
                        info.protectionGroup = group;
                     }
                  }
                  info.setUnprotectedVms(Arrays.stream((VmInfo[]) store.get(
                        call.self(), "replicatedVms")).filter(vm -> vm.replicationGroups[0].equals(rg)
                              && (info.protectionGroup == null || protectedVm(store, info.protectionGroup, vm.key) == null))
                        .toArray(VmInfo[]::new));
                  return info;
               }).toArray(UnprotectedVmInfo[]::new);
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
