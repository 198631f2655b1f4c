/*
 * Stand-in servers: the storage side of a site's SRM (array-based replication). Its model, in the
 * site's store, with the bindings' type names and the properties of their getters:
 * - DrStorageStorageManager "storageManager" (content.storageManager): adapter, arrayManager,
 *   adapterFault.
 * - DrStorageStorageAdapter: the world's one storage replication adapter: info, features,
 *   arrayModel, replicationSoftware, peer (the paired site's adapter of the same uuid and its
 *   version) and connectionPrompt (what getConnectionPrompt answers).
 * - StandInStorageArray (no binding type): the arrays behind the adapter, made when the sites pair:
 *   info (ArrayInfo: key, name, peerArray), address, user and password (the site's) an array
 *   manager must connect with, device (its replicated StorageDevices: a source per datastore of the
 *   site's VC, peerId the target on the paired array, and a target per datastore of the paired site;
 *   array 2 holds one such source and target without datastores) and replicatedDatastore (the VC
 *   datastores on the source devices, array unset).
 * - DrStorageArrayManager, made by createArrayManager: name, adapter, connectionSpec, arrayInfo
 *   (the arrays its connection reaches), arrayPair, arrayDiscoveryStatus.
 * - DrStorageReplicatedArrayPair, made by addArrayPair on both sites at once: info (the array's),
 *   peer (arrayId, arrayPair on the paired site), owner, stretchedStorageSupport, taskInProgress,
 *   and from discoverDevices on: device, replicatedDatastore (array = the pair), replicatedRdm,
 *   deviceDiscoveryStatus.
 * - Task: info (key, state, result or error). The methods do their work in the call, so the task
 *   they answer has ended.
 */
package standin;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.dr.fault.NotFound;
import com.vmware.vim.binding.dr.storage.AdapterConnectionPrompt;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.dr.storage.ArrayInfo;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.dr.storage.LocalizableString;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.dr.storage.ReplicatedDatastore;
import com.vmware.vim.binding.dr.storage.ReplicatedRdm;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.dr.storage.StorageDevice;
import com.vmware.vim.binding.dr.storage.StorageDevicePartition;
import com.vmware.vim.binding.dr.storage.StorageDeviceRole;
import com.vmware.vim.binding.dr.storage.StorageManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class SrmStorage {

   public static final String STORAGE_MANAGER = "DrStorageStorageManager";
   public static final String ADAPTER = "DrStorageStorageAdapter";
   public static final String ARRAY = "StandInStorageArray";
   public static final String ARRAY_MANAGER = "DrStorageArrayManager";
   public static final String ARRAY_PAIR = "DrStorageReplicatedArrayPair";
   private static final String TASK_KEY = "dr.storage.";
   private static final Map<Site, WeakReference<Site>> PEERS = Collections.synchronizedMap(new WeakHashMap<>());

   private SrmStorage() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      StorageAdapter.Info info = new StorageAdapter.Info();
      info.name = text("Loopback replication adapter");
      info.vendor = text("Stand-in storage");
      info.uuid = UUID.nameUUIDFromBytes("storage-adapter".getBytes(StandardCharsets.UTF_8)).toString();
      info.version = "2.1.0";
      info.installPath = "/opt/standin/sra";
      StorageAdapter.ArrayModel model = new StorageAdapter.ArrayModel();
      model.setName("LB-1000");
      StorageAdapter.ReplicationSoftware software = new StorageAdapter.ReplicationSoftware();
      software.name = "Loopback replicator";
      software.version = "2.1";
      ManagedObjectReference adapter = store.add(ADAPTER, "storage-adapter-1", guid, "info", info,
            "features", new StorageAdapter.Features(), "arrayModel", new StorageAdapter.ArrayModel[] {model},
            "replicationSoftware", new StorageAdapter.ReplicationSoftware[] {software},
            "peer", new StorageAdapter.Peer[0], "connectionPrompt", new AdapterConnectionPrompt[] {prompt()});
      Srm.content(site).setStorageManager(store.add(STORAGE_MANAGER, "storageManager", guid,
            "adapter", new ManagedObjectReference[] {adapter}, "arrayManager", new ManagedObjectReference[0]));
      site.addHandler(StorageManager.class, new StorageManagers());
      site.addHandler(ArrayManager.class, new ArrayManagers());
      site.addHandler(ReplicatedArrayPair.class, new ArrayPairs());
   }

   /** Adds the site's arrays, replicating to those of the other (started) site, and the adapters' peers. */
   static void pair(Site site, Site other) {
      PEERS.put(site, new WeakReference<>(other));
      Store store = site.store();
      List<ManagedObjectReference> datastores = store.refs().stream().filter(r -> "Datastore".equals(r.getType()))
            .collect(Collectors.toList());
      // the paired site is built by the same world, so it has as many datastores
      addArray(site, other, 1, 1, datastores);
      addArray(site, other, 2, datastores.size() + 1, Collections.emptyList());
      reload(store, other);
   }

   /** Array n of the site: a source and a target device for each number from first on, sources backing the datastores. */
   private static void addArray(Site site, Site other, int n, int first, List<ManagedObjectReference> datastores) {
      String s = site.name().toLowerCase();
      String o = other.name().toLowerCase();
      List<StorageDevice> devices = new ArrayList<>();
      List<ReplicatedDatastore> replicated = new ArrayList<>();
      for (int i = first; i < first + Math.max(datastores.size(), 1); i++) {
         devices.add(device("lun-" + s + "-" + i, StorageDeviceRole.source, "lun-" + o + "-" + (100 + i)));
         devices.add(device("lun-" + s + "-" + (100 + i), StorageDeviceRole.target, "lun-" + o + "-" + i));
         if (i - first < datastores.size()) {
            StorageDevicePartition extent = new StorageDevicePartition();
            extent.device = "lun-" + s + "-" + i;
            extent.partition = 1;
            replicated.add(datastore(datastores.get(i - first), null, new StorageDevicePartition[] {extent}));
         }
      }
      ArrayInfo info = new ArrayInfo();
      info.key = "array-" + s + n;
      info.name = "Array " + site.name() + n;
      info.peerArray = new ArrayInfo.PeerArrayInfo[] {new ArrayInfo.PeerArrayInfo()};
      info.peerArray[0].key = "array-" + o + n;
      site.store().add(ARRAY, info.key, site.guid(World.SRM), "info", info, "address", "storage-" + s + ".local",
            "user", site.user(), "password", site.password(), "device", devices.toArray(new StorageDevice[0]),
            "replicatedDatastore", replicated.toArray(new ReplicatedDatastore[0]));
   }

   private static StorageDevice device(String id, StorageDeviceRole role, String peerId) {
      StorageDevice device = new StorageDevice();
      device.id = id;
      device.role = role;
      device.peerId = peerId;
      return device;
   }

   private static ReplicatedDatastore datastore(ManagedObjectReference datastore, ManagedObjectReference pair,
         StorageDevicePartition[] extent) {
      ReplicatedDatastore result = new ReplicatedDatastore();
      result.datastore = datastore;
      result.array = pair;
      result.extent = extent;
      return result;
   }

   private static AdapterConnectionPrompt prompt() {
      AdapterConnectionPrompt prompt = new AdapterConnectionPrompt();
      prompt.name = prompt(new AdapterConnectionPrompt.KeyedDataPrompt(), "array", "Storage system",
            "The storage system the arrays are on");
      prompt.address = new AdapterConnectionPrompt.KeyedDataPrompt[] {prompt(
            new AdapterConnectionPrompt.KeyedDataPrompt(), "address", "Address", "Host name of the storage system")};
      prompt.username = prompt(new AdapterConnectionPrompt.DataPrompt(), null, "User name",
            "A user of the storage system");
      prompt.password = prompt(new AdapterConnectionPrompt.DataPrompt(), null, "Password", "The user's password");
      AdapterConnectionPrompt.OpaquePrompt filter = prompt(new AdapterConnectionPrompt.OpaquePrompt(), "arrayFilter",
            "Array name filter", "Only the arrays whose name contains this text; all when empty");
      filter.optional = true;
      prompt.opaque = new AdapterConnectionPrompt.OpaquePrompt[] {filter};
      return prompt;
   }

   private static <T extends AdapterConnectionPrompt.DataPrompt> T prompt(T prompt, String key, String name,
         String hint) {
      if (prompt instanceof AdapterConnectionPrompt.KeyedDataPrompt) {
         ((AdapterConnectionPrompt.KeyedDataPrompt) prompt).key = key;
      }
      prompt.name = text(name);
      prompt.hint = text(hint);
      return prompt;
   }

   private static LocalizableString text(String text) {
      LocalizableString result = new LocalizableString();
      result.text = text;
      return result;
   }

   private static ManagedObjectReference storageManager(Store store) {
      return store.ref(new ManagedObjectReference(STORAGE_MANAGER, "storageManager", null));
   }

   private static ManagedObjectReference[] refs(Store store, ManagedObjectReference ref, String name) {
      return (ManagedObjectReference[]) store.get(ref, name);
   }

   /** The paired site of the site (the one lookup of the SRM's parts), or null before pairing. */
   static Site peer(Site site) {
      WeakReference<Site> peer = PEERS.get(site);
      return peer == null ? null : peer.get();
   }

   private static <T extends MethodFault> T fault(T fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   /** A task of the server that has done the work: success with its result, or error with its fault. */
   public static ManagedObjectReference task(Call call, String key, Supplier<Object> work) {
      TaskInfo info = new TaskInfo();
      info.setKey(key);
      try {
         info.setResult(work.get()); // outside the store's lock, as the work may read or change the paired site's
         info.setState(TaskInfo.State.success);
      } catch (MethodFault fault) {
         info.setError(fault);
         info.setState(TaskInfo.State.error);
      }
      return call.store().create("Task", "task", call.self().getServerGuid(), "info", info);
   }

   /** Sets the peers of the adapters (the other site's adapters of the same uuid) and clears the adapter fault. */
   private static void reload(Store store, Site other) {
      ManagedObjectReference manager = storageManager(store);
      for (ManagedObjectReference adapter : refs(store, manager, "adapter")) {
         String uuid = (String) store.read(adapter, "info.uuid");
         List<StorageAdapter.Peer> peers = new ArrayList<>();
         Store otherStore = other == null ? null : other.store();
         for (ManagedObjectReference peer : other == null ? new ManagedObjectReference[0]
               : refs(otherStore, storageManager(otherStore), "adapter")) {
            if (uuid.equals(otherStore.read(peer, "info.uuid"))) {
               StorageAdapter.Peer value = new StorageAdapter.Peer();
               value.adapter = peer;
               value.version = (String) otherStore.read(peer, "info.version");
               peers.add(value);
            }
         }
         store.set(adapter, "peer", peers.toArray(new StorageAdapter.Peer[0]));
      }
      store.set(manager, "adapterFault", null);
   }

   /**
    * The arrays a connection reaches: those at its address that take its user and password, whose
    * name contains its "arrayFilter" value when it has one.
    */
   private static ArrayInfo[] arrays(Store store, AdapterConnectionSpec[] specs) {
      List<ArrayInfo> result = new ArrayList<>();
      for (AdapterConnectionSpec spec : specs == null ? new AdapterConnectionSpec[0] : specs) {
         String address = spec.address == null || spec.address.length == 0 ? null : spec.address[0].value;
         String filter = spec.opaque == null ? "" : Arrays.stream(spec.opaque)
               .filter(v -> "arrayFilter".equals(v.key)).map(v -> v.value).findFirst().orElse("");
         List<ManagedObjectReference> arrays = store.refs().stream()
               .filter(r -> ARRAY.equals(r.getType()) && store.get(r, "address").equals(address))
               .collect(Collectors.toList());
         if (arrays.isEmpty()) {
            throw fault(new InvalidArgument("address"), "No storage system answers at " + address + ".");
         }
         for (ManagedObjectReference array : arrays) {
            if (!Objects.equals(spec.username, store.get(array, "user"))
                  || !Objects.equals(spec.password, store.get(array, "password"))) {
               throw fault(new InvalidLogin(), "The storage system at " + address + " refused the user name or password.");
            }
            ArrayInfo info = (ArrayInfo) store.get(array, "info");
            if (info.name.contains(filter)) {
               result.add(info);
            }
         }
      }
      return result.toArray(new ArrayInfo[0]);
   }

   private static ArrayManager.ArrayDiscoveryStatus discoveryStatus(Calendar start, MethodFault fault) {
      ArrayManager.ArrayDiscoveryStatus status = new ArrayManager.ArrayDiscoveryStatus();
      status.startTimestamp = start;
      status.completeTimestamp = Calendar.getInstance();
      status.fault = fault;
      return status;
   }

   /** Fails with DuplicateName when another array manager of the site than self has the name. */
   private static void checkName(Store store, ManagedObjectReference self, String name) {
      if (name == null || name.trim().isEmpty()) {
         throw fault(new InvalidArgument("name"), "An array manager name must not be empty.");
      }
      for (ManagedObjectReference manager : refs(store, storageManager(store), "arrayManager")) {
         if (!manager.equals(self) && name.equals(store.get(manager, "name"))) {
            throw fault(new DuplicateName(), "An array manager named " + name + " exists.");
         }
      }
   }

   /** The array manager of the site with the adapter of the uuid that reaches the array, or null. */
   private static ManagedObjectReference findManager(Store store, String adapterUuid, String arrayKey) {
      for (ManagedObjectReference manager : refs(store, storageManager(store), "arrayManager")) {
         ArrayInfo[] arrays = (ArrayInfo[]) store.get(manager, "arrayInfo");
         if (adapterUuid.equals(store.read((ManagedObjectReference) store.get(manager, "adapter"), "info.uuid"))
               && Arrays.stream(arrays).anyMatch(a -> a.key.equals(arrayKey))) {
            return manager;
         }
      }
      return null;
   }

   /** The enabled pair of the manager of the array and peer array, or null. */
   private static ManagedObjectReference findPair(Store store, ManagedObjectReference manager, String arrayId,
         String peerArrayId) {
      return Arrays.stream(refs(store, manager, "arrayPair"))
            .filter(p -> arrayId.equals(store.read(p, "info.key")) && peerArrayId.equals(store.read(p, "peer.arrayId")))
            .findFirst().orElse(null);
   }

   private static ManagedObjectReference addPair(Store store, ManagedObjectReference manager, ArrayInfo info) {
      ManagedObjectReference pair = store.create(ARRAY_PAIR, "array-pair", manager.getServerGuid(), "info", info,
            "owner", manager, "stretchedStorageSupport", store.read((ManagedObjectReference) store.get(manager,
                  "adapter"), "features.stretchedStorageSupport"), "taskInProgress", new ManagedObjectReference[0]);
      store.append(manager, "arrayPair", pair);
      return pair;
   }

   private static void setPeer(Store store, ManagedObjectReference pair, String arrayId, ManagedObjectReference peer) {
      ReplicatedArrayPair.Peer value = new ReplicatedArrayPair.Peer();
      value.arrayId = arrayId;
      value.arrayPair = peer;
      store.set(pair, "peer", value);
   }

   /** Reads the devices of the pair's array and the datastores on them, if the owner's connection reaches it. */
   private static void readDevices(Store store, ManagedObjectReference pair) {
      ArrayInfo info = (ArrayInfo) store.get(pair, "info");
      ReplicatedArrayPair.DeviceDiscoveryStatus status = new ReplicatedArrayPair.DeviceDiscoveryStatus();
      try {
         ManagedObjectReference owner = (ManagedObjectReference) store.get(pair, "owner");
         if (Arrays.stream(arrays(store, (AdapterConnectionSpec[]) store.get(owner, "connectionSpec")))
               .noneMatch(a -> a.key.equals(info.key))) {
            throw fault(new NotFound(), "The array manager does not reach array " + info.key + ".");
         }
      } catch (MethodFault fault) {
         status.fault = fault;
         throw fault;
      } finally {
         store.set(pair, "deviceDiscoveryStatus", status);
      }
      ManagedObjectReference array = store.ref(new ManagedObjectReference(ARRAY, info.key, null));
      store.set(pair, "device", store.get(array, "device"));
      store.set(pair, "replicatedDatastore", Arrays.stream((ReplicatedDatastore[]) store.get(array,
            "replicatedDatastore")).map(d -> datastore(d.datastore, pair, d.extent)).toArray(ReplicatedDatastore[]::new));
      store.set(pair, "replicatedRdm", new ReplicatedRdm[0]);
   }

   public static final class StorageManagers {
      public ManagedObjectReference createArrayManager(Call call, String name, ManagedObjectReference adapter,
            AdapterConnectionSpec[] connectionSpec) {
         Store store = call.store();
         return task(call, TASK_KEY + "StorageManager.createArrayManager", () -> {
            if (!Arrays.asList(refs(store, call.self(), "adapter")).contains(adapter)) {
               throw fault(new InvalidArgument("adapter"), "No storage replication adapter " + adapter + ".");
            }
            checkName(store, null, name);
            Calendar start = Calendar.getInstance();
            ManagedObjectReference manager = store.create(ARRAY_MANAGER, "array-manager", call.self().getServerGuid(),
                  "name", name, "adapter", store.ref(adapter), "connectionSpec", connectionSpec,
                  "arrayInfo", arrays(store, connectionSpec), "arrayPair", new ManagedObjectReference[0],
                  "arrayDiscoveryStatus", discoveryStatus(start, null));
            store.append(call.self(), "arrayManager", manager);
            return manager;
         });
      }

      /** Refused while the manager has enabled array pairs. */
      public ManagedObjectReference deleteArrayManager(Call call, ManagedObjectReference arrayManager) {
         Store store = call.store();
         return task(call, TASK_KEY + "StorageManager.deleteArrayManager", () -> {
            if (!Arrays.asList(refs(store, call.self(), "arrayManager")).contains(arrayManager)) {
               throw fault(new InvalidArgument("arrayManager"), "No array manager " + arrayManager + ".");
            }
            if (refs(store, arrayManager, "arrayPair").length > 0) {
               throw fault(new InvalidArgument("arrayManager"), "The array manager has enabled array pairs.");
            }
            store.removeFrom(call.self(), "arrayManager", arrayManager);
            store.remove(arrayManager);
            return null;
         });
      }

      public ManagedObjectReference findArrayManager(Call call, String adapterUuid, String arrayKey) {
         ManagedObjectReference manager = findManager(call.store(), adapterUuid, arrayKey);
         if (manager == null) {
            throw fault(new NotFound(), "No array manager reaches array " + arrayKey + ".");
         }
         return manager;
      }

      public ManagedObjectReference reloadAdapters(Call call) {
         return task(call, TASK_KEY + "StorageManager.reloadAdapters", () -> {
            reload(call.store(), peer(call.site()));
            return null;
         });
      }
   }

   public static final class ArrayManagers {
      public ManagedObjectReference discoverArrays(Call call) {
         Store store = call.store();
         return task(call, TASK_KEY + "ArrayManager.discoverArrays", () -> {
            Calendar start = Calendar.getInstance();
            try {
               store.set(call.self(), "arrayInfo",
                     arrays(store, (AdapterConnectionSpec[]) store.get(call.self(), "connectionSpec")));
               store.set(call.self(), "arrayDiscoveryStatus", discoveryStatus(start, null));
            } catch (MethodFault fault) {
               store.set(call.self(), "arrayDiscoveryStatus", discoveryStatus(start, fault));
               throw fault;
            }
            return null;
         });
      }

      /** Changes name and connection when the new connection reaches arrays. */
      public ManagedObjectReference reconfigure(Call call, String name, AdapterConnectionSpec[] connectionSpec) {
         Store store = call.store();
         return task(call, TASK_KEY + "ArrayManager.reconfigure", () -> {
            checkName(store, call.self(), name);
            Calendar start = Calendar.getInstance();
            store.set(call.self(), "arrayInfo", arrays(store, connectionSpec));
            store.set(call.self(), "name", name);
            store.set(call.self(), "connectionSpec", connectionSpec);
            store.set(call.self(), "arrayDiscoveryStatus", discoveryStatus(start, null));
            return null;
         });
      }

      /**
       * Enables the pair of the manager's array and its peer array on both sites: the paired site
       * needs an array manager of the same adapter that reaches the peer array. The result is the
       * pair of this site.
       */
      public ManagedObjectReference addArrayPair(Call call, String arrayId, ManagedObjectReference remoteSite,
            String peerArrayId) {
         Store store = call.store();
         ManagedObjectReference self = call.self();
         return task(call, TASK_KEY + "ArrayManager.addArrayPair", () -> {
            Site other = peer(call.site());
            ManagedObjectReference site = remoteSite == null ? null : store.ref(remoteSite);
            if (site == null || other == null || !other.guid(World.SRM).equals(store.get(site, "uuid"))) {
               throw fault(new InvalidArgument("remoteSite"), "No paired remote site " + remoteSite + ".");
            }
            ArrayInfo array = Arrays.stream((ArrayInfo[]) store.get(self, "arrayInfo"))
                  .filter(a -> a.key.equals(arrayId)).findFirst().orElseThrow(() -> fault(new InvalidArgument("arrayId"),
                        "The array manager does not reach array " + arrayId + "."));
            if (array.peerArray == null || Arrays.stream(array.peerArray).noneMatch(p -> p.key.equals(peerArrayId))) {
               throw fault(new InvalidArgument("peerArrayId"), "Array " + arrayId + " has no peer array " + peerArrayId
                     + ".");
            }
            if (findPair(store, self, arrayId, peerArrayId) != null) {
               throw fault(new DuplicateName(), "The array pair " + arrayId + " - " + peerArrayId + " is enabled.");
            }
            Store otherStore = other.store();
            ManagedObjectReference peerManager = findManager(otherStore,
                  (String) store.read((ManagedObjectReference) store.get(self, "adapter"), "info.uuid"), peerArrayId);
            if (peerManager == null) {
               throw fault(new NotFound(), "No array manager of the paired site reaches array " + peerArrayId + ".");
            }
            ManagedObjectReference pair = addPair(store, self, array);
            ManagedObjectReference peerPair;
            synchronized (otherStore) {
               peerPair = addPair(otherStore, peerManager, Arrays.stream((ArrayInfo[]) otherStore.get(peerManager,
                     "arrayInfo")).filter(a -> a.key.equals(peerArrayId)).findFirst().get());
               setPeer(otherStore, peerPair, arrayId, pair);
            }
            setPeer(store, pair, peerArrayId, peerPair);
            return pair;
         });
      }

      /** Disables the pair on both sites; refused while a protection group uses it. */
      public ManagedObjectReference removeArrayPair(Call call, ManagedObjectReference arrayPair) {
         Store store = call.store();
         return task(call, TASK_KEY + "ArrayManager.removeArrayPair", () -> {
            if (!Arrays.asList(refs(store, call.self(), "arrayPair")).contains(arrayPair)) {
               throw fault(new InvalidArgument("arrayPair"), "The array manager has no array pair " + arrayPair + ".");
            }
            ManagedObjectReference peerPair = (ManagedObjectReference) store.read(arrayPair, "peer.arrayPair");
            Site other = peer(call.site());
            Store otherStore = other == null ? null : other.store();
            for (Store s : new Store[] {store, otherStore}) {
               for (ManagedObjectReference ref : s == null ? Collections.<ManagedObjectReference>emptyList() : s.refs()) {
                  Object used = s.read(ref, "providerDetails.array");
                  if (arrayPair.equals(used) || used != null && used.equals(peerPair)) {
                     throw fault(new InvalidArgument("arrayPair"), "A protection group uses the array pair.");
                  }
               }
            }
            store.removeFrom(call.self(), "arrayPair", arrayPair);
            store.remove(arrayPair);
            if (otherStore != null && otherStore.exists(peerPair)) {
               synchronized (otherStore) {
                  otherStore.removeFrom((ManagedObjectReference) otherStore.get(peerPair, "owner"), "arrayPair", peerPair);
                  otherStore.remove(peerPair);
               }
            }
            return null;
         });
      }
   }

   public static final class ArrayPairs {
      /** Discovers the devices of the pair and, unless localOnly, of its peer pair. */
      public ManagedObjectReference discoverDevices(Call call, boolean localOnly) {
         return task(call, TASK_KEY + "ReplicatedArrayPair.discover" + (localOnly ? "LocalDevices" : "Devices"), () -> {
            readDevices(call.store(), call.self());
            Site other = peer(call.site());
            ManagedObjectReference peerPair = (ManagedObjectReference) call.store().read(call.self(), "peer.arrayPair");
            if (!localOnly && other != null && other.store().exists(peerPair)) {
               synchronized (other.store()) {
                  readDevices(other.store(), peerPair);
               }
            }
            return null;
         });
      }
   }
}
