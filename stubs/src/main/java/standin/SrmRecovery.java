/*
 * Stand-in servers: the recovery side of a site's SRM (internal dr API). The recovery manager with
 * its plan folder and plans; each plan has its peer on the paired site, and both share their
 * history key, settings and callouts. Runs of a plan (test, cleanup, failover, reprotect) go through
 * their steps on a background thread at the recovery site, with prompts and cancel, pass the plan
 * through its states and act on the plan's groups and VMs. Recovery viewports page the steps;
 * the history manager keeps the result of each run with its step report and run log; the settings
 * repository keeps the VMs' recovery settings on both sites.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.dr.fault.NotFound;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.CalloutSpec;
import com.vmware.vim.binding.dr.recovery.Prompt;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryManager.RecoveryPlanConfigureOperation;
import com.vmware.vim.binding.dr.recovery.RecoveryManager.RecoveryWorkflow;
import com.vmware.vim.binding.dr.recovery.RecoveryOptions;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.Info;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.KeyedVm;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.Position;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryMode;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryState;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryStatus;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.SiteSettings;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.StateInfo;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.TopLevelPositionSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.VmRecoveryStatus;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;
import com.vmware.vim.binding.dr.recovery.RecoverySettings;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.binding.dr.recovery.RecoveryTask.PromptRecord;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item.ItemType;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item.RuntimeStatus;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Mode;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.dr.recovery.fault.HistoryKeyNotFound;
import com.vmware.vim.binding.dr.recovery.fault.RunKeyNotFound;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;

public final class SrmRecovery {

   private static final String PLAN = "DrRecoveryRecoveryPlan";
   private static final String ROOT_FOLDER = "DrRecoveryRootFolder";
   private static final String FOLDER = "DrFolder";
   private static final String VM_GROUP = "DrReplicationVmProtectionGroup";
   private static final String SP_GROUP = "DrReplicationStorageProfileProtectionGroup";
   /** The time a run spends on each step. */
   private static final long STEP_MILLIS = 40;
   private static final Map<Site, SrmRecovery> SITES = Collections.synchronizedMap(new WeakHashMap<>());
   /** History and run keys, unique in the process. */
   private static final AtomicLong KEYS = new AtomicLong(System.currentTimeMillis());
   private static final ExecutorService RUNNER = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "standin-run");
      thread.setDaemon(true);
      return thread;
   });
   private static final Set<RecoveryState> READY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
         RecoveryState.readySending, RecoveryState.readyReceiving, RecoveryState.readyMixed,
         RecoveryState.noProtectionGroups, RecoveryState.syncConflict)));
   /** The states a run of each mode starts from. */
   private static final Map<Mode, List<RecoveryState>> STARTS = new HashMap<>();
   /** The states a run of each mode passes through: running, done, done with errors, canceled. */
   private static final Map<Mode, RecoveryState[]> STATES = new HashMap<>();
   private static final Map<ItemType, String> TITLES = new HashMap<>();
   /** The recovery priorities of the priority groups 1 to 5. */
   static final int[] PRIORITIES = {25, 40, 50, 60, 75};

   static {
      STARTS.put(Mode.test, Arrays.asList(RecoveryState.readyReceiving));
      STARTS.put(Mode.cleanup, Arrays.asList(RecoveryState.testComplete, RecoveryState.testInterrupted,
            RecoveryState.cleanupIncomplete, RecoveryState.cleanupInterrupted));
      STARTS.put(Mode.failover, Arrays.asList(RecoveryState.readyReceiving, RecoveryState.failoverIncomplete,
            RecoveryState.failoverInterrupted));
      STARTS.put(Mode.reprotect, Arrays.asList(RecoveryState.failedOver, RecoveryState.reprotectIncomplete,
            RecoveryState.reprotectInterrupted));
      STATES.put(Mode.test, new RecoveryState[] {RecoveryState.testInProgress, RecoveryState.testComplete,
         RecoveryState.testComplete, RecoveryState.testInterrupted});
      STATES.put(Mode.cleanup, new RecoveryState[] {RecoveryState.cleanupInProgress, null,
         RecoveryState.cleanupIncomplete, RecoveryState.cleanupInterrupted});
      STATES.put(Mode.failover, new RecoveryState[] {RecoveryState.failoverInProgress, RecoveryState.failedOver,
         RecoveryState.failoverIncomplete, RecoveryState.failoverInterrupted});
      STATES.put(Mode.reprotect, new RecoveryState[] {RecoveryState.reprotectInProgress, null,
         RecoveryState.reprotectIncomplete, RecoveryState.reprotectInterrupted});
      TITLES.put(ItemType.presyncStorage, "Pre-synchronize storage");
      TITLES.put(ItemType.shutdownProtectedSiteVms, "Shut down VMs at the protected site");
      TITLES.put(ItemType.syncStorage, "Synchronize storage");
      TITLES.put(ItemType.restoreHosts, "Restore recovery site hosts from standby");
      TITLES.put(ItemType.suspendRecoverySiteVms, "Suspend non-critical VMs at the recovery site");
      TITLES.put(ItemType.prepareStorage, "Prepare storage at the recovery site");
      TITLES.put(ItemType.powerOffRecoverySiteVms, "Power off recovered VMs at the recovery site");
      TITLES.put(ItemType.resumeRecoverySiteVms, "Resume non-critical VMs at the recovery site");
      TITLES.put(ItemType.restoreStorage, "Discard the test storage");
      TITLES.put(ItemType.reverseReplication, "Reverse replication");
      TITLES.put(ItemType.createPlaceholderVms, "Configure protection of the VMs");
      for (int i = 1; i <= 5; i++) {
         TITLES.put(ItemType.valueOf("recoverPriority" + i + "Vms"), "Power on priority " + i + " VMs");
      }
   }

   private final Site _site;
   private final Store _store;
   private final String _guid;
   private final ManagedObjectReference _manager;
   private final ManagedObjectReference _folder;
   private final ManagedObjectReference _repository;
   private final List<Result> _results = new CopyOnWriteArrayList<>();
   /** The last run of each plan and mode, by plan id and mode. */
   private final Map<String, Run> _runs = new ConcurrentHashMap<>();
   private final Map<String, Run> _tasks = new ConcurrentHashMap<>();
   private final Map<String, Viewport> _viewports = new ConcurrentHashMap<>();
   /** The recovery status of the VMs of each plan, by plan id and VM identity. */
   private final Map<String, Map<String, VmRecoveryStatus>> _vmStatus = new ConcurrentHashMap<>();

   private SrmRecovery(Site site) {
      _site = site;
      _store = site.store();
      _guid = site.guid(World.SRM);
      _folder = _store.add(FOLDER, ROOT_FOLDER, _guid, "name", "_recoveryRoot", "childEntity",
            new ManagedObjectReference[0], "parentEntity", _store.ref(Srm.INSTANCE));
      _manager = _store.add("DrRecoveryRecoveryManager", "DrRecoveryManager", _guid, "planFolder", _folder,
            "plans", new ManagedObjectReference[0]);
      _repository = _store.add("DrRecoveryRecoverySettingsRepository", "DrRecoverySettingsRepository", _guid,
            "recoverySettings", new VmSettingsMapping[0]);
   }

   static void build(Site site) {
      SrmRecovery recovery = new SrmRecovery(site);
      SITES.put(site, recovery);
      ServiceInstanceContent content = Srm.content(site);
      content.recoveryManager = recovery._manager;
      content.recoverySettingsRepository = recovery._repository;
      content.recoveryHistoryManager = site.store().add("DrRecoveryRecoveryHistoryManager",
            "DrRecoveryHistoryManager", recovery._guid);
      // the defaults of the VMs' power on and off timeouts and delay among the server's settings
      ManagedObjectReference options = content.getOptionManager();
      for (Object[] option : options == null ? new Object[0][] : new Object[][] {
         {"recovery.powerOnTimeout", "Timeout of a VM's power on (s)", 300},
         {"recovery.powerOnDelay", "Delay after a VM's power on (s)", 0},
         {"recovery.powerOffTimeout", "Timeout of a VM's guest shutdown (s)", 300}}) {
         OptionDef def = new OptionDef();
         def.setKey((String) option[0]);
         def.setLabel((String) option[1]);
         def.setSummary((String) option[1]);
         def.setOptionType(new IntOption());
         site.store().append(options, "supportedOption", def);
         OptionValue value = new OptionValue();
         value.setKey((String) option[0]);
         value.setValue(option[2]);
         site.store().append(options, "setting", value);
      }
      site.addHandler(RecoveryManager.class, recovery.new Manager());
      site.addHandler(RecoveryPlan.class, recovery.new Plans());
      site.addHandler(RecoveryTask.class, recovery.new Tasks());
      site.addHandler(RecoveryViewport.class, recovery.new Viewports());
      site.addHandler(RecoveryHistoryManager.class, recovery.new History());
      site.addHandler(RecoverySettingsRepository.class, recovery.new Settings());
   }

   /** Makes the other site's plans the peers of the site's: the plan folders are each other's peer. */
   static void pair(Site site, Site other) {
      Folder.Peer peer = new Folder.Peer();
      peer.folder = SITES.get(other)._folder;
      site.store().set(SITES.get(site)._folder, "peer", peer);
   }

   /** The recovery side of the paired site. */
   private SrmRecovery peer() {
      return SITES.get(SrmStorage.peer(_site));
   }

   // ---- tasks

   /**
    * Makes the change under the recovery side's lock, and answers the finished task (SrmStorage.task)
    * with its result or fault. The change runs outside the store's lock, as it changes both sites.
    */
   private static ManagedObjectReference change(Call call, Supplier<Object> change) {
      Object result;
      try {
         synchronized (SrmRecovery.class) {
            result = change.get();
         }
      } catch (MethodFault fault) {
         return SrmStorage.task(call, "dr.task", () -> {
            throw fault;
         });
      }
      return SrmStorage.task(call, "dr.task", () -> result);
   }

   private static TaskInfo taskInfo(ManagedObjectReference task, TaskInfo.State state, int progress, Object result,
         MethodFault fault) {
      TaskInfo info = new TaskInfo();
      info.setKey(task.getValue());
      info.setState(state);
      info.setProgress(progress);
      info.setResult(result);
      info.setError(fault);
      return info;
   }

   private static <T extends MethodFault> T fault(T fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   // ---- plans

   private Info info(ManagedObjectReference plan) {
      return (Info) _store.get(plan, "info");
   }

   private RecoveryState state(ManagedObjectReference plan) {
      return info(plan).stateInfo.state;
   }

   private ManagedObjectReference peerPlan(ManagedObjectReference plan) {
      return ((RecoveryPlan.Peer) _store.get(plan, "peer")).plan;
   }

   private SiteSettings settings(ManagedObjectReference plan, boolean local) {
      return (SiteSettings) _store.get(plan, local ? "localSettings" : "remoteSettings");
   }

   private ManagedObjectReference[] groups(ManagedObjectReference plan) {
      return settings(plan, true).protectionGroups;
   }

   /** The stored plan of the reference; fails with InvalidArgument for anything else. */
   private ManagedObjectReference plan(ManagedObjectReference ref, String argument) {
      ManagedObjectReference plan = ref == null ? null : _store.ref(ref);
      if (plan == null || !PLAN.equals(plan.getType())) {
         throw fault(new InvalidArgument(argument), "No recovery plan " + ref + ".");
      }
      return plan;
   }

   private ManagedObjectReference addPlan(ManagedObjectReference folder, RecoveryPlanSpec spec, long historyKey) {
      Info info = new Info();
      info.name = spec.name;
      info.description = spec.description;
      info.historyKey = historyKey;
      info.protectionGroupType = RecoveryPlan.ProtectionGroupType.vmGroup;
      info.stateInfo = stateInfo(RecoveryState.noProtectionGroups, false, false);
      ManagedObjectReference plan = _store.create(PLAN, "recoveryplan", _guid, "info", info, "parentEntity", folder,
            "localSettings", siteSettings(), "remoteSettings", siteSettings(), "calloutSpecs", new CalloutSpec[0]);
      _store.set(plan, "vmRecoveryStatus", (Supplier<VmRecoveryStatus[]>) () -> vmStatuses(plan));
      _store.append(folder, "childEntity", plan);
      _store.append(_manager, "plans", plan);
      return plan;
   }

   private static SiteSettings siteSettings() {
      SiteSettings settings = new SiteSettings();
      settings.protectionGroups = new ManagedObjectReference[0];
      settings.suspendVms = new KeyedVm[0];
      settings.testNetworkMappings = new TestNetworkMapping[0];
      return settings;
   }

   private static StateInfo stateInfo(RecoveryState state, boolean canceling, boolean waiting) {
      StateInfo info = new StateInfo();
      info.state = state;
      info.cancelingOperation = canceling;
      info.waitingForUserInput = waiting;
      return info;
   }

   private void setState(ManagedObjectReference plan, RecoveryState state, boolean canceling, boolean waiting) {
      Info info = (Info) info(plan).clone();
      info.stateInfo = stateInfo(state, canceling, waiting);
      _store.set(plan, "info", info);
      publish(plan);
   }

   /** Copies the plan's state and task into the peer property of its peer plan. */
   private void publish(ManagedObjectReference plan) {
      RecoveryPlan.Peer peer = new RecoveryPlan.Peer();
      peer.plan = plan;
      peer.stateInfo = info(plan).stateInfo;
      peer.task = (ManagedObjectReference) _store.get(plan, "task");
      peer()._store.set(peerPlan(plan), "peer", peer);
   }

   private static boolean isRunning(RecoveryState state) {
      return STATES.values().stream().anyMatch(states -> states[0] == state);
   }

   /** The state of a plan that is not running: from the states of its groups at this site. */
   private RecoveryState readyState(ManagedObjectReference[] groups) {
      long protectedSide = Arrays.stream(groups).filter(this::isProtectedSide).count();
      return groups.length == 0 ? RecoveryState.noProtectionGroups
            : protectedSide == groups.length ? RecoveryState.readySending
            : protectedSide == 0 ? RecoveryState.readyReceiving : RecoveryState.readyMixed;
   }

   /** Whether the group is on the protected site: its state is one of the first seven. */
   private boolean isProtectedSide(ManagedObjectReference group) {
      ProtectionGroup.State state = (ProtectionGroup.State) _store.get(group, "state");
      return state != null && state.ordinal() < ProtectionGroup.State.shadowing.ordinal();
   }

   /** Refuses a name that is empty or another plan's. */
   private void checkName(String name, ManagedObjectReference except) {
      if (name == null || name.trim().isEmpty()) {
         throw fault(new InvalidArgument("name"), "A plan name must not be empty.");
      }
      for (ManagedObjectReference plan : (ManagedObjectReference[]) _store.get(_manager, "plans")) {
         if (!plan.equals(except) && name.equalsIgnoreCase(info(plan).name)) {
            throw fault(new DuplicateName(), "A recovery plan named '" + name + "' exists.");
         }
      }
   }

   /** Applies the spec to the plan and its peer; fails with the fault that refuses it. */
   private void configure(ManagedObjectReference plan, RecoveryPlanSpec spec) {
      ManagedObjectReference peer = peerPlan(plan);
      RecoveryState state = state(plan);
      if (isRunning(state)) {
         throw fault(new InvalidRequest(), "The plan cannot be changed while it is " + state + ".");
      }
      if (spec.name != null) {
         checkName(spec.name, plan);
      }
      List<ManagedObjectReference> groups = new ArrayList<>(Arrays.asList(groups(plan)));
      for (ManagedObjectReference group : spec.groupsToAdd == null ? new ManagedObjectReference[0]
            : spec.groupsToAdd) {
         ManagedObjectReference stored = _store.ref(group);
         if (stored == null || !stored.getType().matches(VM_GROUP + "|" + SP_GROUP)) {
            throw fault(new InvalidArgument("groupsToAdd"), "No protection group " + group + ".");
         } else if (!groups.contains(stored)) {
            groups.add(stored);
         }
      }
      groups.removeAll(Arrays.asList(spec.groupsToRemove == null ? new ManagedObjectReference[0]
            : spec.groupsToRemove));
      if (groups.stream().map(ManagedObjectReference::getType).distinct().count() > 1) {
         throw fault(new InvalidArgument("groupsToAdd"), "A plan holds groups of one kind only.");
      }
      ManagedObjectReference[] local = groups.toArray(new ManagedObjectReference[0]);
      ManagedObjectReference[] remote = groups.stream()
            .map(g -> (ManagedObjectReference) _store.read(g, "peerBasicInfo.group"))
            .filter(g -> g != null).toArray(ManagedObjectReference[]::new);
      SiteSettings localSettings = change(settings(plan, true), spec.localSettings, this, local);
      SiteSettings remoteSettings = change(settings(plan, false), spec.remoteSettings, peer(), remote);
      CalloutSpec[] callouts = callouts((CalloutSpec[]) _store.get(plan, "calloutSpecs"), spec.calloutSpecs);
      RecoveryPlan.ProtectionGroupType type = groups.isEmpty() || groups.get(0).getType().equals(VM_GROUP)
            ? RecoveryPlan.ProtectionGroupType.vmGroup : RecoveryPlan.ProtectionGroupType.spGroup;
      for (SrmRecovery side : new SrmRecovery[] {this, peer()}) {
         ManagedObjectReference ref = side == this ? plan : peer;
         Info info = (Info) side.info(ref).clone();
         info.name = spec.name != null ? spec.name : info.name;
         info.description = spec.description != null ? spec.description : info.description;
         info.protectionGroupType = type;
         side._store.set(ref, "info", info);
         side._store.set(ref, "localSettings", side == this ? localSettings : remoteSettings);
         side._store.set(ref, "remoteSettings", side == this ? remoteSettings : localSettings);
         side._store.set(ref, "calloutSpecs", callouts);
      }
      if (READY.contains(state)) {
         setState(plan, readyState(local), false, false);
         peer().setState(peer, peer().readyState(remote), false, false);
      }
   }

   /** The settings of one side with the groups and the changes of the spec (made at that side). */
   private static SiteSettings change(SiteSettings old, RecoveryPlanSpec.SiteSpec spec, SrmRecovery side,
         ManagedObjectReference[] groups) {
      SiteSettings result = (SiteSettings) old.clone();
      result.protectionGroups = groups;
      if (spec == null) {
         return result;
      }
      Map<ManagedObjectReference, TestNetworkMapping> mappings = new LinkedHashMap<>();
      Arrays.stream(old.testNetworkMappings).forEach(m -> mappings.put(m.getKey(), m));
      Arrays.stream(spec.mappingsToRemove == null ? new ManagedObjectReference[0] : spec.mappingsToRemove)
            .forEach(mappings::remove);
      Arrays.stream(spec.mappingsToAdd == null ? new TestNetworkMapping[0] : spec.mappingsToAdd)
            .forEach(m -> mappings.put(side._store.ref(m.getKey()), new TestNetworkMapping(
                  side._store.ref(m.getKey()), side._store.ref(m.getTestNetwork()))));
      mappings.remove(null);
      result.testNetworkMappings = mappings.values().toArray(new TestNetworkMapping[0]);
      List<KeyedVm> suspend = new ArrayList<>(Arrays.asList(old.suspendVms));
      List<ManagedObjectReference> removed = Arrays.stream(spec.suspendVmsToRemove == null
            ? new ManagedObjectReference[0] : spec.suspendVmsToRemove).map(side._store::ref)
            .collect(Collectors.toList());
      suspend.removeIf(vm -> removed.contains(vm.vm));
      int key = suspend.stream().mapToInt(KeyedVm::getKey).max().orElse(0);
      for (KeyedVm vm : spec.suspendVmsToAdd == null ? new KeyedVm[0] : spec.suspendVmsToAdd) {
         ManagedObjectReference stored = side._store.ref(vm.vm);
         if (stored != null && suspend.stream().noneMatch(s -> s.vm.equals(stored))) {
            suspend.add(new KeyedVm(++key, stored, (String) side._store.get(stored, "name")));
         }
      }
      result.suspendVms = suspend.toArray(new KeyedVm[0]);
      return result;
   }

   /** The callouts with those at the positions of the changes replaced; a new callout gets its uuid. */
   private static CalloutSpec[] callouts(CalloutSpec[] old, CalloutSpec[] changes) {
      Map<Position, CalloutSpec> result = new LinkedHashMap<>();
      Arrays.stream(old).forEach(s -> result.put(s.position, s));
      for (CalloutSpec change : changes == null ? new CalloutSpec[0] : changes) {
         Callout[] callouts = change.callouts == null ? new Callout[0] : change.callouts;
         Arrays.stream(callouts).filter(c -> c.uuid == null || c.uuid.isEmpty())
               .forEach(c -> c.uuid = UUID.randomUUID().toString());
         result.put(change.position, new CalloutSpec(change.position, callouts));
      }
      return result.values().toArray(new CalloutSpec[0]);
   }

   private void destroy(ManagedObjectReference plan) {
      _store.removeFrom((ManagedObjectReference) _store.get(plan, "parentEntity"), "childEntity", plan);
      _store.removeFrom(_manager, "plans", plan);
      _store.remove(plan);
      _vmStatus.remove(plan.getValue());
   }

   // ---- VMs of the plans

   /** A VM of a plan, from its protected VM or storage policy group at this site. */
   private static final class Vm {
      String identity;
      String name;
      ManagedObjectReference vm;
      ManagedObjectReference placeholder;
   }

   private List<Vm> planVms(ManagedObjectReference plan) {
      List<Vm> result = new ArrayList<>();
      for (ManagedObjectReference group : groups(plan)) {
         if (group.getType().equals(VM_GROUP)) {
            ManagedObjectReference[] protectedVms = (ManagedObjectReference[]) _store.get(group, "protectedVm");
            for (ManagedObjectReference protectedVm : protectedVms == null ? new ManagedObjectReference[0]
                  : protectedVms) {
               Vm vm = new Vm();
               vm.identity = (String) _store.get(protectedVm, "drVmIdentity");
               vm.name = (String) _store.read(protectedVm, "vmInfo.name");
               vm.vm = (ManagedObjectReference) _store.read(protectedVm, "vmInfo.vm");
               vm.placeholder = (ManagedObjectReference) _store.read(protectedVm, "placeholderVmInfo.vm");
               result.add(vm);
            }
         } else {
            StorageProfileProtectionGroup.VmInfo[] infos = (StorageProfileProtectionGroup.VmInfo[]) _store.read(
                  group, isProtectedSide(group) ? "protectionInfo.vmProtectionInfo"
                        : "peer.protectionInfo.vmProtectionInfo");
            for (StorageProfileProtectionGroup.VmInfo info : infos == null
                  ? new StorageProfileProtectionGroup.VmInfo[0] : infos) {
               Vm vm = new Vm();
               vm.identity = info.key;
               vm.name = info.name;
               vm.vm = info.vcMoRef;
               result.add(vm);
            }
         }
      }
      result.removeIf(vm -> vm.identity == null);
      return result;
   }

   private VmRecoveryStatus[] vmStatuses(ManagedObjectReference plan) {
      Map<String, VmRecoveryStatus> statuses = _vmStatus.getOrDefault(plan.getValue(), Collections.emptyMap());
      return planVms(plan).stream().map(vm -> {
         VmRecoveryStatus status = new VmRecoveryStatus();
         VmRecoveryStatus known = statuses.get(vm.identity);
         status.key = vm.identity;
         status.planName = info(plan).name;
         status.status = known == null ? RecoveryStatus.OK : known.status;
         status.mode = known == null ? RecoveryMode.none : known.mode;
         return status;
      }).toArray(VmRecoveryStatus[]::new);
   }

   private void setVmStatus(ManagedObjectReference plan, String identity, RecoveryStatus status, RecoveryMode mode) {
      VmRecoveryStatus value = new VmRecoveryStatus();
      value.status = status;
      value.mode = mode;
      _vmStatus.computeIfAbsent(plan.getValue(), k -> new ConcurrentHashMap<>()).put(identity, value);
      // set anew, so that waiting collectors see the change
      _store.set(plan, "vmRecoveryStatus", (Supplier<VmRecoveryStatus[]>) () -> vmStatuses(plan));
   }

   /** Sets the power state of a VM of this site's VC; false when there is no such VM. */
   private boolean power(ManagedObjectReference vm, PowerState state) {
      ManagedObjectReference stored = vm == null ? null : _store.ref(vm);
      if (stored == null || !"VirtualMachine".equals(stored.getType())) {
         return false;
      }
      RuntimeInfo old = (RuntimeInfo) _store.get(stored, "runtime");
      RuntimeInfo runtime = old == null ? new RuntimeInfo() : (RuntimeInfo) old.clone();
      runtime.setPowerState(state);
      _store.set(stored, "runtime", runtime);
      return true;
   }

   /** Sets the state of the groups at this site and of their protected VMs. */
   private void setGroupState(ManagedObjectReference[] groups, ProtectionGroup.State state) {
      for (ManagedObjectReference group : groups) {
         _store.set(group, "state", state);
         ManagedObjectReference[] protectedVms = (ManagedObjectReference[]) _store.get(group, "protectedVm");
         for (ManagedObjectReference protectedVm : protectedVms == null ? new ManagedObjectReference[0]
               : protectedVms) {
            _store.set(protectedVm, "state", ProtectedVm.State.valueOf(state.name()));
         }
      }
   }

   /** The VM of this site's VC that stands for the plan's VM: its placeholder or the VM itself. */
   private ManagedObjectReference vmHere(Vm vm) {
      return Arrays.asList(vm.placeholder, vm.vm).stream().filter(ref -> ref != null && ref.equals(_store.ref(ref)))
            .findFirst().orElse(null);
   }

   // ---- recovery settings

   private VmRecoverySettings vmSettings(String identity) {
      for (VmSettingsMapping mapping : (VmSettingsMapping[]) _store.get(_repository, "recoverySettings")) {
         if (mapping.key.equals(identity)) {
            return mapping.settings;
         }
      }
      VmRecoverySettings settings = new VmRecoverySettings();
      settings.recoveryPriority = PRIORITIES[2];
      settings.finalPowerState = PowerState.poweredOn;
      settings.status = RecoverySettings.Status.ok;
      return settings;
   }

   private void putVmSettings(String identity, VmRecoverySettings settings) {
      List<VmSettingsMapping> all = new ArrayList<>(Arrays.asList((VmSettingsMapping[]) _store.get(_repository,
            "recoverySettings")));
      all.removeIf(m -> m.key.equals(identity));
      all.add(new VmSettingsMapping(identity, settings));
      _store.set(_repository, "recoverySettings", all.toArray(new VmSettingsMapping[0]));
   }

   private VmSettingsMapping[] mappings(ManagedObjectReference plan, String[] identities) {
      List<String> wanted = identities == null ? null : Arrays.asList(identities);
      return planVms(plan).stream().map(vm -> vm.identity).distinct()
            .filter(id -> wanted == null || wanted.contains(id))
            .map(id -> new VmSettingsMapping(id, vmSettings(id))).toArray(VmSettingsMapping[]::new);
   }

   // ---- steps and runs

   /** A recovery step; its children are the VMs of a priority group. */
   private static final class Step {
      int id;
      final String number;
      final String title;
      final ItemType type;
      final int depth;
      final List<Step> children = new ArrayList<>();
      Callout callout;
      TopLevelPositionSpec position;
      Vm vm;
      RuntimeStatus status = RuntimeStatus.inactive;
      Calendar start;
      Calendar finish;
      MethodFault error;

      Step(String number, String title, ItemType type, int depth) {
         this.number = number;
         this.title = title;
         this.type = type;
         this.depth = depth;
      }

      Item item(boolean expanded) {
         Item item = new Item();
         item.id = id;
         item.summary = new Item.Summary();
         item.summary.title = title;
         item.summary.stepNumber = number;
         item.summary.childCount = children.size();
         item.summary.depth = depth;
         item.summary.expanded = expanded;
         item.summary.itemType = type;
         item.summary.useReferredObject = vm == null;
         item.summary.nonManagedObjIdentity = vm == null ? null : vm.identity;
         item.summary.position = position;
         item.runtimeInfo = new Item.RuntimeInfo();
         item.runtimeInfo.status = status;
         item.runtimeInfo.startTime = start;
         item.runtimeInfo.finishTime = finish;
         item.runtimeInfo.progress = status == RuntimeStatus.inactive ? 0 : status == RuntimeStatus.running ? 50 : 100;
         item.runtimeInfo.error = error;
         return item;
      }

      /** The step and its descendants, depth first. */
      void flatten(List<Step> into, Set<Integer> expanded, boolean all) {
         into.add(this);
         if (all || expanded.contains(id)) {
            children.forEach(child -> child.flatten(into, expanded, all));
         }
      }
   }

   private static List<ItemType> stepTypes(Mode mode, RecoveryOptions options) {
      List<ItemType> types = new ArrayList<>();
      if (mode == Mode.cleanup) {
         return Arrays.asList(ItemType.powerOffRecoverySiteVms, ItemType.resumeRecoverySiteVms,
               ItemType.restoreStorage);
      } else if (mode == Mode.reprotect) {
         return Arrays.asList(ItemType.reverseReplication, ItemType.createPlaceholderVms, ItemType.syncStorage);
      } else if (mode == Mode.failover && !options.skipProtectionSiteOperations) {
         types.addAll(Arrays.asList(ItemType.presyncStorage, ItemType.shutdownProtectedSiteVms, ItemType.syncStorage));
      } else if (mode == Mode.test && options.syncData) {
         types.add(ItemType.syncStorage);
      }
      types.addAll(Arrays.asList(ItemType.restoreHosts, ItemType.suspendRecoverySiteVms, ItemType.prepareStorage,
            ItemType.recoverPriority1Vms, ItemType.recoverPriority2Vms, ItemType.recoverPriority3Vms,
            ItemType.recoverPriority4Vms, ItemType.recoverPriority5Vms));
      return types;
   }

   /** The steps of a run of the plan in the mode: callouts (test and failover) before their steps. */
   private List<Step> steps(ManagedObjectReference plan, Mode mode, RecoveryOptions options) {
      Map<Position, Callout[]> callouts = new HashMap<>();
      if (mode == Mode.test || mode == Mode.failover) {
         Arrays.stream((CalloutSpec[]) _store.get(plan, "calloutSpecs")).forEach(s -> callouts.put(s.position,
               s.callouts));
      }
      List<Vm> vms = planVms(plan);
      List<Step> result = new ArrayList<>();
      addCallouts(result, callouts, Position.atBegin);
      for (ItemType type : stepTypes(mode, options)) {
         String name = type.name();
         addCallouts(result, callouts,
               Position.valueOf("before" + Character.toUpperCase(name.charAt(0)) + name.substring(1)));
         Step step = new Step(String.valueOf(result.size() + 1), TITLES.get(type), type, 0);
         for (Vm vm : name.startsWith("recoverPriority") ? vms : Collections.<Vm>emptyList()) {
            if (name.equals("recoverPriority" + (Arrays.binarySearch(PRIORITIES,
                  vmSettings(vm.identity).recoveryPriority) + 1) + "Vms")) {
               Step child = new Step(step.number + "." + (step.children.size() + 1), vm.name, type, 1);
               child.vm = vm;
               step.children.add(child);
            }
         }
         result.add(step);
      }
      addCallouts(result, callouts, Position.atEnd);
      // the top-level steps first, so that the ids stay the same as long as the plan does
      int id = 0;
      for (Step step : result) {
         step.id = ++id;
      }
      for (Step step : result) {
         for (Step child : step.children) {
            child.id = ++id;
         }
      }
      return result;
   }

   private static void addCallouts(List<Step> steps, Map<Position, Callout[]> callouts, Position position) {
      Callout[] at = callouts.getOrDefault(position, new Callout[0]);
      for (int i = 0; i < at.length; i++) {
         Step step = new Step(String.valueOf(steps.size() + 1), at[i].description,
               at[i] instanceof Prompt ? ItemType.prompt : ItemType.command, 0);
         step.callout = at[i];
         step.position = new TopLevelPositionSpec();
         step.position.index = i;
         step.position.position = position;
         steps.add(step);
      }
   }

   /** A run of a plan at this (its recovery) site, with its task and steps. */
   private final class Run implements Runnable {
      final ManagedObjectReference plan;
      final ManagedObjectReference task;
      final Mode mode;
      final RecoveryOptions options;
      final String user;
      final List<Step> steps;
      final long runKey = KEYS.incrementAndGet();
      final Calendar start = Calendar.getInstance();
      PromptRecord prompt;
      long pausedMillis;
      boolean canceled;
      boolean ended;

      Run(ManagedObjectReference plan, Mode mode, RecoveryOptions options, String user) {
         this.plan = plan;
         this.mode = mode;
         this.options = options;
         this.user = user;
         steps = steps(plan, mode, options);
         task = _store.create("DrRecoveryRecoveryTask", "task", _guid, "userPrompt", new PromptRecord[0]);
         _store.set(task, "info", taskInfo(task, TaskInfo.State.running, 0, null, null));
      }

      @Override
      public void run() {
         int done = 0;
         for (Step step : steps) {
            if (isCanceled()) {
               break;
            }
            execute(step);
            _store.set(task, "info", taskInfo(task, TaskInfo.State.running, 100 * ++done / steps.size(), null, null));
         }
         end();
      }

      private synchronized boolean isCanceled() {
         return canceled;
      }

      synchronized void cancel() {
         canceled = true;
         notifyAll();
         synchronized (SrmRecovery.class) {
            setState(plan, state(plan), true, prompt != null);
         }
      }

      synchronized void answer(String key, boolean cancel) {
         if (prompt == null || !prompt.key.equals(key)) {
            throw fault(new NotFound(), "No prompt " + key + " is waiting.");
         }
         canceled |= cancel;
         prompt = null;
         notifyAll();
      }

      private void execute(Step step) {
         step.start = Calendar.getInstance();
         step.status = RuntimeStatus.running;
         if (step.callout instanceof Prompt) {
            waitForAnswer(step);
         } else if (step.type == ItemType.suspendRecoverySiteVms || step.type == ItemType.resumeRecoverySiteVms) {
            Arrays.stream(settings(plan, true).suspendVms).forEach(vm -> power(vm.vm,
                  step.type == ItemType.resumeRecoverySiteVms ? PowerState.poweredOn : PowerState.suspended));
         } else if (step.type == ItemType.shutdownProtectedSiteVms) {
            peer().planVms(peerPlan(plan)).forEach(vm -> peer().power(peer().vmHere(vm), PowerState.poweredOff));
         } else if (step.type == ItemType.powerOffRecoverySiteVms) {
            planVms(plan).forEach(vm -> power(vmHere(vm), PowerState.poweredOff));
         }
         for (Step child : step.children) {
            child.start = Calendar.getInstance();
            RecoveryMode mode = RecoveryMode.valueOf(this.mode.name());
            PowerState power = vmSettings(child.vm.identity).finalPowerState;
            if (!power(vmHere(child.vm), power == null ? PowerState.poweredOn : power)) {
               child.error = fault(new NotFound(), "VM " + child.vm.name + " has no placeholder at the recovery site.");
            }
            child.status = child.error == null ? RuntimeStatus.success : RuntimeStatus.error;
            child.finish = Calendar.getInstance();
            setVmStatus(plan, child.vm.identity, child.error == null ? RecoveryStatus.OK : RecoveryStatus.error, mode);
            step.error = step.error != null ? step.error : child.error;
         }
         // Each step here does no storage or replication work: it only changes power states and
         // then waits this fixed time. In SRM, a step lasts as long as its real work does.
         sleep(STEP_MILLIS);
         step.status = isCanceled() && step.callout instanceof Prompt ? RuntimeStatus.cancelled
               : step.error == null ? RuntimeStatus.success : RuntimeStatus.error;
         step.finish = Calendar.getInstance();
      }

      private synchronized void waitForAnswer(Step step) {
         prompt = new PromptRecord();
         prompt.key = "prompt-" + runKey + "-" + step.id;
         prompt.raisedTime = Calendar.getInstance();
         prompt.prompt = (Prompt) step.callout;
         _store.set(task, "userPrompt", new PromptRecord[] {prompt});
         synchronized (SrmRecovery.class) {
            setState(plan, state(plan), canceled, true);
         }
         long paused = System.currentTimeMillis();
         while (prompt != null && !canceled) {
            try {
               wait();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return;
            }
         }
         pausedMillis += System.currentTimeMillis() - paused;
         prompt = null;
         _store.set(task, "userPrompt", new PromptRecord[0]);
         synchronized (SrmRecovery.class) {
            setState(plan, state(plan), canceled, false);
         }
      }

      private void end() {
         List<MethodFault> errors = new ArrayList<>();
         steps.forEach(step -> {
            List<Step> all = new ArrayList<>();
            step.flatten(all, Collections.emptySet(), true);
            all.stream().filter(s -> s.error != null && s.children.isEmpty()).forEach(s -> errors.add(s.error));
         });
         boolean canceled = isCanceled();
         RecoveryState[] states = STATES.get(mode);
         synchronized (SrmRecovery.class) {
            ManagedObjectReference peer = peerPlan(plan);
            ManagedObjectReference[] groups = groups(plan);
            ManagedObjectReference[] peerGroups = peer().groups(peer);
            if (!canceled && errors.isEmpty()) {
               endGroups(groups, peerGroups);
            }
            // the VMs the run left in progress end as the run does
            RecoveryStatus vmEnd = canceled || !errors.isEmpty() ? RecoveryStatus.incomplete : RecoveryStatus.OK;
            Arrays.stream(vmStatuses(plan)).filter(vm -> vm.status == RecoveryStatus.inProgress)
                  .forEach(vm -> setVmStatus(plan, vm.key, vmEnd, RecoveryMode.valueOf(mode.name())));
            RecoveryState state = canceled ? states[3] : !errors.isEmpty() ? states[2]
                  : states[1] != null ? states[1] : readyState(groups);
            setState(plan, state, false, false);
            if (mode == Mode.failover && state == RecoveryState.failedOver) {
               peer().setState(peer, RecoveryState.peerFailedOver, false, false);
            } else if (mode == Mode.reprotect && !canceled) {
               peer().setState(peer, errors.isEmpty() ? peer().readyState(peerGroups)
                     : RecoveryState.peerReprotectIncomplete, false, false);
            }
            ended = true;
            _store.set(task, "info", taskInfo(task, canceled ? TaskInfo.State.error : TaskInfo.State.success, 100,
                  null, canceled ? fault(new RequestCanceled(), "The run was canceled.") : null));
            record(canceled, errors);
         }
      }

      /** The groups of a run that ended without errors. */
      private void endGroups(ManagedObjectReference[] groups, ManagedObjectReference[] peerGroups) {
         if (mode == Mode.test || mode == Mode.cleanup) {
            setGroupState(groups, mode == Mode.test ? ProtectionGroup.State.testing : ProtectionGroup.State.shadowing);
         } else if (mode == Mode.failover) {
            setGroupState(groups, ProtectionGroup.State.recovered);
            if (!options.skipProtectionSiteOperations) {
               peer().setGroupState(peerGroups, ProtectionGroup.State.deactivated);
            }
         } else {
            setGroupState(groups, ProtectionGroup.State.active);
            peer().setGroupState(peerGroups, ProtectionGroup.State.shadowing);
         }
      }

      /** Adds the result of the run to the history of both sites. */
      private void record(boolean canceled, List<MethodFault> errors) {
         RecoveryResult result = new RecoveryResult();
         result.runKey = runKey;
         result.planName = info(plan).name;
         result.user = user;
         result.operation = RecoveryResult.RecoveryOp.valueOf(mode.name());
         result.startTime = start;
         result.stopTime = Calendar.getInstance();
         result.executionTimeInSeconds = (result.stopTime.getTimeInMillis() - start.getTimeInMillis()) / 1000;
         result.resultState = canceled ? RecoveryResult.ResultState.cancelled
               : errors.isEmpty() ? RecoveryResult.ResultState.success : RecoveryResult.ResultState.errors;
         result.errorCount = errors.size();
         result.errors = errors.toArray(new MethodFault[0]);
         result.warnings = new MethodFault[0];
         List<String> report = new ArrayList<>();
         report.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         report.add("<RecoveryPlanRun plan=\"" + xml(result.planName) + "\" runKey=\"" + runKey + "\" operation=\""
               + mode + "\" user=\"" + xml(user) + "\" start=\"" + start.toInstant() + "\" end=\""
               + result.stopTime.toInstant() + "\" result=\"" + result.resultState + "\">");
         for (Step top : steps) {
            List<Step> all = new ArrayList<>();
            top.flatten(all, Collections.emptySet(), true);
            all.forEach(step -> report.add("  <Step number=\"" + step.number + "\" title=\"" + xml(step.title)
                  + "\" status=\"" + step.status + "\"" + (step.start == null ? "" : " start=\""
                  + step.start.toInstant() + "\" end=\"" + step.finish.toInstant() + "\"")
                  + (step.error == null ? "" : " error=\"" + xml(step.error.getMessage()) + "\"") + "/>"));
         }
         report.add("</RecoveryPlanRun>");
         Result kept = new Result(info(plan).historyKey, result, report);
         kept.description = info(plan).description;
         kept.pausedSeconds = pausedMillis / 1000;
         steps.forEach(top -> top.children.stream().filter(vm -> vm.status != RuntimeStatus.inactive).forEach(vm -> {
            VmRecoverySettings settings = vmSettings(vm.vm.identity);
            PowerState power = settings.finalPowerState == null ? PowerState.poweredOn : settings.finalPowerState;
            if (vm.status == RuntimeStatus.success) {
               kept.recovered++;
               kept.poweredOn += power == PowerState.poweredOn ? 1 : 0;
               kept.poweredOff += power == PowerState.poweredOff ? 1 : 0;
               kept.ipCustomized += settings.customizeIpSettings ? 1 : 0;
            } else {
               kept.failed++;
            }
         }));
         _results.add(kept);
         peer()._results.add(kept);
      }
   }

   private static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   private static String xml(String text) {
      return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }

   /** Starts a run of the plan (of this site) in the mode; fails when its state does not allow it. */
   private ManagedObjectReference startRun(Call call, ManagedObjectReference ref, Mode mode, RecoveryOptions options) {
      ManagedObjectReference plan = plan(ref, "plan");
      Run run;
      synchronized (SrmRecovery.class) {
         RecoveryState state = state(plan);
         if (!STARTS.get(mode).contains(state)) {
            throw fault(new InvalidRequest(), "The plan cannot run " + mode + " while it is " + state + ".");
         }
         run = new Run(plan, mode, options == null ? new RecoveryOptions() : options, call.session().user);
         _runs.put(plan.getValue() + "/" + mode, run);
         _tasks.put(run.task.getValue(), run);
         planVms(plan).forEach(vm -> setVmStatus(plan, vm.identity, RecoveryStatus.inProgress,
               RecoveryMode.valueOf(mode.name())));
         _store.set(plan, "task", run.task);
         setState(plan, STATES.get(mode)[0], false, false);
      }
      RUNNER.execute(run);
      return run.task;
   }

   // ---- history

   /**
    * The result of one run, with the lines of its XML report, the plan's description, the time it
    * waited at prompts and what it did to the VMs it recovered (powered on or off, IP customized,
    * recovered, or failed).
    */
   static final class Result {
      final long historyKey;
      final RecoveryResult result;
      final List<String> report;
      String description;
      long pausedSeconds;
      int poweredOn;
      int poweredOff;
      int ipCustomized;
      int recovered;
      int failed;

      Result(long historyKey, RecoveryResult result, List<String> report) {
         this.historyKey = historyKey;
         this.result = result;
         this.report = report;
      }

      boolean within(Calendar start, Calendar end) {
         return (start == null || !result.stopTime.before(start)) && (end == null || !result.startTime.after(end));
      }
   }

   /** The results in the window (of the history key when not null), newest first. */
   private List<Result> window(Calendar start, Calendar end, Long historyKey) {
      List<Result> result = _results.stream().filter(r -> r.within(start, end))
            .filter(r -> historyKey == null || r.historyKey == historyKey).collect(Collectors.toList());
      Collections.reverse(result);
      return result;
   }

   private Result result(long runKey) {
      return _results.stream().filter(r -> r.result.runKey == runKey).findFirst()
            .orElseThrow(() -> fault(new RunKeyNotFound(), "No run has the key " + runKey + "."));
   }

   // ---- viewports

   private static final class Viewport {
      final ManagedObjectReference plan;
      final Mode mode;
      final Set<Integer> expanded = ConcurrentHashMap.newKeySet();

      Viewport(ManagedObjectReference plan, Mode mode) {
         this.plan = plan;
         this.mode = mode;
      }
   }

   private Viewport viewport(Call call) {
      return _viewports.get(call.self().getValue());
   }

   /** The steps of the viewport: of the plan's last run in its mode, else those a run would have. */
   private List<Step> steps(Viewport viewport) {
      Run run = _runs.get(viewport.plan.getValue() + "/" + viewport.mode);
      return run != null ? run.steps : steps(viewport.plan, viewport.mode, new RecoveryOptions());
   }

   private List<Step> rows(Viewport viewport, boolean all) {
      List<Step> rows = new ArrayList<>();
      steps(viewport).forEach(step -> step.flatten(rows, viewport.expanded, all));
      return rows;
   }

   private void expand(Viewport viewport, int row, boolean recursive, boolean open) {
      List<Step> rows = rows(viewport, false);
      if (row < 0 || row >= rows.size()) {
         throw fault(new InvalidArgument("row"), "No row " + row + " in the viewport.");
      }
      List<Step> steps = new ArrayList<>();
      rows.get(row).flatten(steps, Collections.emptySet(), recursive);
      steps.subList(0, recursive ? steps.size() : 1).forEach(step -> {
         if (open) {
            viewport.expanded.add(step.id);
         } else {
            viewport.expanded.remove(step.id);
         }
      });
   }

   // ---- handlers

   public final class Manager {
      public ManagedObjectReference createRecoveryPlan(Call call, ManagedObjectReference folder,
            RecoveryPlanSpec spec, ManagedObjectReference remoteSite) {
         ManagedObjectReference stored = folder == null ? null : _store.ref(folder);
         if (stored == null || !FOLDER.equals(stored.getType()) || !isPlanFolder(stored)) {
            throw fault(new InvalidArgument("folder"), "No folder of plans " + folder + ".");
         }
         ManagedObjectReference site = remoteSite == null ? null : _store.ref(remoteSite);
         if (site == null || !"DrSiteRemoteSite".equals(site.getType())) {
            throw fault(new InvalidArgument("remoteSite"), "No remote site " + remoteSite + ".");
         }
         return change(call, () -> create(stored, spec));
      }

      private ManagedObjectReference create(ManagedObjectReference folder, RecoveryPlanSpec spec) {
         checkName(spec.name, null);
         long historyKey = KEYS.incrementAndGet();
         ManagedObjectReference plan = addPlan(folder, spec, historyKey);
         ManagedObjectReference peer = peer().addPlan((ManagedObjectReference) _store.read(folder, "peer.folder"),
               spec, historyKey);
         RecoveryPlan.Peer link = new RecoveryPlan.Peer();
         link.plan = peer;
         _store.set(plan, "peer", link);
         publish(plan);
         peer().publish(peer);
         try {
            configure(plan, spec);
         } catch (MethodFault fault) {
            destroy(plan);
            peer().destroy(peer);
            throw fault;
         }
         return plan;
      }

      private boolean isPlanFolder(ManagedObjectReference folder) {
         for (ManagedObjectReference f = folder; f != null;
               f = (ManagedObjectReference) _store.get(f, "parentEntity")) {
            if (f.equals(_folder)) {
               return true;
            }
         }
         return false;
      }

      public ManagedObjectReference reconfigurePlan(Call call, ManagedObjectReference plan, RecoveryPlanSpec spec) {
         ManagedObjectReference stored = plan(plan, "plan");
         return change(call, () -> {
            configure(stored, spec);
            return null;
         });
      }

      public ManagedObjectReference destroyRecoveryPlan(Call call, ManagedObjectReference plan) {
         ManagedObjectReference stored = plan(plan, "plan");
         return change(call, () -> {
            RecoveryState state = state(stored);
            if (!READY.contains(state)) {
               throw fault(new InvalidRequest(), "The plan cannot be deleted while it is " + state + ".");
            }
            peer().destroy(peerPlan(stored));
            destroy(stored);
            return null;
         });
      }

      /** Makes the plan's state that of its groups again, at both sites. */
      public ManagedObjectReference forcePlanSynchronization(Call call, ManagedObjectReference plan) {
         ManagedObjectReference stored = plan(plan, "plan");
         return change(call, () -> {
            ManagedObjectReference peer = peerPlan(stored);
            setState(stored, readyState(groups(stored)), false, false);
            peer().setState(peer, peer().readyState(peer().groups(peer)), false, false);
            return null;
         });
      }

      public RecoveryManager.RecoveryPlanOperationStatus retrievePlanOperationStatus(ManagedObjectReference plan) {
         ManagedObjectReference stored = plan(plan, "plan");
         StateInfo info = info(stored).stateInfo;
         RecoveryManager.RecoveryPlanOperationStatus status = new RecoveryManager.RecoveryPlanOperationStatus();
         boolean running = isRunning(info.state);
         status.setWorkflowCancellable(running);
         status.setWorkflowCancelled(info.cancelingOperation);
         status.setValidOperations(running ? new RecoveryPlanConfigureOperation[0] : READY.contains(info.state)
               ? RecoveryPlanConfigureOperation.values()
               : new RecoveryPlanConfigureOperation[] {RecoveryPlanConfigureOperation.reconfigure});
         status.setValidWorkflows(STARTS.entrySet().stream().filter(e -> e.getValue().contains(info.state))
               .map(e -> e.getKey() == Mode.test ? RecoveryWorkflow.testFailover : RecoveryWorkflow.valueOf(
                     e.getKey().name())).sorted().toArray(RecoveryWorkflow[]::new));
         return status;
      }

      public ManagedObjectReference test(Call call, ManagedObjectReference plan, RecoveryOptions options) {
         return startRun(call, plan, Mode.test, options);
      }

      /**
       * The force flag is ignored in this stub. Cleanup starts only from the states in STARTS, and
       * a run here never stops at a failed step in any case. In SRM, a forced cleanup is what lets
       * a cleanup go on past errors that stop a plain one.
       */
      public ManagedObjectReference cleanupTest(Call call, ManagedObjectReference plan, boolean force) {
         return startRun(call, plan, Mode.cleanup, null);
      }

      public ManagedObjectReference failover(Call call, ManagedObjectReference plan, RecoveryOptions options) {
         return startRun(call, plan, Mode.failover, options);
      }

      /**
       * The force flag is ignored in this stub. Reprotect starts only from the states in STARTS,
       * and a run here goes through every step whatever their errors. In SRM, a forced reprotect
       * is what lets it go on past errors at the protected site.
       */
      public ManagedObjectReference reprotect(Call call, ManagedObjectReference plan, boolean force) {
         return startRun(call, plan, Mode.reprotect, null);
      }

      public ManagedObjectReference createRecoveryViewport(Call call, ManagedObjectReference plan, Mode mode) {
         ManagedObjectReference stored = plan(plan, "plan");
         if (mode == null) {
            throw fault(new InvalidArgument("mode"), "A viewport needs a run mode.");
         }
         ManagedObjectReference viewport = _store.create("DrRecoveryRecoveryViewport", "viewport", _guid);
         _viewports.put(viewport.getValue(), new Viewport(stored, mode));
         return SrmStorage.task(call, "dr.task", () -> viewport);
      }
   }

   public final class Plans {
      public Callout[] retrieveCallouts(Call call, RecoveryPlan.PositionSpec position) {
         Position at = position instanceof TopLevelPositionSpec ? ((TopLevelPositionSpec) position).position : null;
         return Arrays.stream((CalloutSpec[]) _store.get(call.self(), "calloutSpecs"))
               .filter(spec -> spec.position == at).map(spec -> spec.callouts).findFirst().orElse(new Callout[0]);
      }

      public RecoveryPlan.RecoveryStateInfo[] getWorkloadStatus(Call call) {
         Map<String, RecoveryPlan.RecoveryStateInfo> counts = new LinkedHashMap<>();
         for (VmRecoveryStatus status : vmStatuses(call.self())) {
            counts.computeIfAbsent(status.status + "/" + status.mode, k -> {
               RecoveryPlan.RecoveryStateInfo info = new RecoveryPlan.RecoveryStateInfo();
               info.status = status.status;
               info.mode = status.mode;
               return info;
            }).number++;
         }
         return counts.values().toArray(new RecoveryPlan.RecoveryStateInfo[0]);
      }
   }

   public final class Tasks {
      public void cancelRecovery(Call call) {
         Run run = _tasks.get(call.self().getValue());
         if (run == null || run.ended) {
            throw fault(new InvalidRequest(), "The run has ended.");
         }
         run.cancel();
      }

      public void answerUserPrompt(Call call, String key, boolean cancel, String response) {
         Run run = _tasks.get(call.self().getValue());
         if (run == null) {
            throw fault(new NotFound(), "No prompt " + key + " is waiting.");
         }
         run.answer(key, cancel);
      }

      public PromptRecord[] getUserPrompt(Call call) {
         return (PromptRecord[]) _store.get(call.self(), "userPrompt");
      }
   }

   public final class Viewports {
      public Integer getTotalRowCount(Call call) {
         return rows(viewport(call), false).size();
      }

      public RecoveryViewport.VisibleItems retrieveVisibleItems(Call call, int start, int count) {
         Viewport viewport = viewport(call);
         List<Step> rows = rows(viewport, false);
         RecoveryViewport.VisibleItems items = new RecoveryViewport.VisibleItems();
         items.items = rows.subList(Math.max(0, Math.min(start, rows.size())), Math.max(0, Math.min(start + count,
               rows.size()))).stream().map(step -> step.item(viewport.expanded.contains(step.id))).toArray(Item[]::new);
         return items;
      }

      public void openFolder(Call call, int row, boolean recursive) {
         expand(viewport(call), row, recursive, true);
      }

      public void closeFolder(Call call, int row, boolean recursive) {
         expand(viewport(call), row, recursive, false);
      }

      /** The task's result is the report: a header and one line per step. */
      public ManagedObjectReference retrieveRecoveryStepReport(Call call) {
         Viewport viewport = viewport(call);
         List<String> lines = new ArrayList<>();
         lines.add("Recovery steps of " + info(viewport.plan).name + " (" + viewport.mode + ")");
         rows(viewport, true).forEach(step -> lines.add(step.number + "\t" + step.title + "\t" + step.status
               + (step.error == null ? "" : "\t" + step.error.getMessage())));
         return SrmStorage.task(call, "dr.task", () -> lines.toArray(new String[0]));
      }

      public void destroy(Call call) {
         _viewports.remove(call.self().getValue());
         _store.remove(call.self());
      }
   }

   public final class History {
      /** The run of the key as this site keeps it. */
      Result run(long runKey) {
         return result(runKey);
      }

      public RecoveryResult[] retrieveRecoveryResult(Long historyKey, Long runKey, int count) {
         boolean known = historyKey == null || Arrays.stream((ManagedObjectReference[]) _store.get(_manager, "plans"))
               .anyMatch(p -> info(p).historyKey == historyKey) || !window(null, null, historyKey).isEmpty();
         if (!known) {
            throw fault(new HistoryKeyNotFound(), "No plan has the history key " + historyKey + ".");
         }
         List<Result> results = runKey == null ? window(null, null, historyKey)
               : Collections.singletonList(result(runKey));
         return results.stream().limit(count).map(r -> r.result).toArray(RecoveryResult[]::new);
      }

      public Integer retrieveHistoryWindowCount(Calendar start, Calendar end) {
         return window(start, end, null).size();
      }

      public ManagedObjectReference retrieveHistoryWindow(Call call, Calendar start, Calendar end, int offset,
            int count, Long historyKey) {
         return SrmStorage.task(call, "dr.task", () -> window(start, end, historyKey).stream().skip(offset)
               .limit(count).map(r -> r.result).toArray(RecoveryResult[]::new));
      }

      /** The task's result is the run log of the window: one line per run. */
      public ManagedObjectReference GetRecoveryRunReport(Call call, Calendar start, Calendar end, Long historyKey) {
         List<String> lines = new ArrayList<>();
         lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         lines.add("<RecoveryRunReport>");
         window(start, end, historyKey).forEach(r -> lines.add("  <Run runKey=\"" + r.result.runKey + "\" plan=\""
               + xml(r.result.planName) + "\" operation=\"" + r.result.operation + "\" user=\"" + xml(r.result.user)
               + "\" start=\"" + r.result.startTime.toInstant() + "\" end=\"" + r.result.stopTime.toInstant()
               + "\" result=\"" + r.result.resultState + "\" errors=\"" + r.result.errorCount + "\"/>"));
         lines.add("</RecoveryRunReport>");
         return SrmStorage.task(call, "dr.task", () -> lines.toArray(new String[0]));
      }

      /** The style sheet that shows a run's report as an HTML table. */
      public String GetResultXslt() {
         return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
               + "<xsl:template match=\"/RecoveryPlanRun\"><html><body>\n"
               + "<h1><xsl:value-of select=\"@plan\"/> - <xsl:value-of select=\"@operation\"/></h1>\n"
               + "<p><xsl:value-of select=\"@start\"/> - <xsl:value-of select=\"@end\"/>: <xsl:value-of"
               + " select=\"@result\"/></p>\n<table><xsl:for-each select=\"Step\"><tr>"
               + "<td><xsl:value-of select=\"@number\"/></td><td><xsl:value-of select=\"@title\"/></td>"
               + "<td><xsl:value-of select=\"@status\"/></td><td><xsl:value-of select=\"@error\"/></td>"
               + "</tr></xsl:for-each></table>\n</body></html></xsl:template>\n</xsl:stylesheet>";
      }

      public Integer countDetailedRecoveryResults(long runKey) {
         return result(runKey).report.size();
      }

      public ManagedObjectReference getDetailedRecoveryResult(Call call, long runKey, int offset, int count) {
         List<String> report = result(runKey).report;
         RecoveryHistoryManager.DetailedRecoveryResult result = new RecoveryHistoryManager.DetailedRecoveryResult();
         result.xmlData = report.subList(Math.min(offset, report.size()), Math.min(offset + Math.max(count, 0),
               report.size())).toArray(new String[0]);
         return SrmStorage.task(call, "dr.task", () -> result);
      }
   }

   public final class Settings {
      public VmSettingsMapping[] retrievePlanRecoverySettings(ManagedObjectReference plan, String[] identities) {
         return mappings(plan(plan, "plan"), identities);
      }

      public VmSettingsMapping[] retrieveRecoverySettingsByIdentity(String[] identities) {
         Set<String> known = new HashSet<>();
         for (ManagedObjectReference plan : (ManagedObjectReference[]) _store.get(_manager, "plans")) {
            planVms(plan).forEach(vm -> known.add(vm.identity));
         }
         for (VmSettingsMapping mapping : (VmSettingsMapping[]) _store.get(_repository, "recoverySettings")) {
            known.add(mapping.key);
         }
         return Arrays.stream(identities).filter(known::contains).map(id -> new VmSettingsMapping(id, vmSettings(id)))
               .toArray(VmSettingsMapping[]::new);
      }

      /** The settings of the VMs of the site's plans (saved, else the defaults), as the import/export tool reads them. */
      public VmSettingsMapping[] getRecoverySettings() {
         Set<String> identities = new LinkedHashSet<>();
         for (ManagedObjectReference plan : (ManagedObjectReference[]) _store.get(_manager, "plans")) {
            planVms(plan).forEach(vm -> identities.add(vm.identity));
         }
         return retrieveRecoverySettingsByIdentity(identities.toArray(new String[0]));
      }

      /** Saves the settings of VMs of the plan at both sites; a stale change version refuses them. */
      public ManagedObjectReference updatePlanRecoverySettings(Call call, ManagedObjectReference plan,
            VmSettingsMapping[] settings) {
         List<String> vms = planVms(plan(plan, "plan")).stream().map(vm -> vm.identity).collect(Collectors.toList());
         return change(call, () -> {
            for (VmSettingsMapping mapping : settings) {
               if (!vms.contains(mapping.key)) {
                  throw fault(new InvalidArgument("settings"), "The plan does not recover VM " + mapping.key + ".");
               }
               if (mapping.settings.changeVersion != vmSettings(mapping.key).changeVersion) {
                  throw fault(new ConcurrentAccess(), "The settings of " + mapping.key
                        + " were changed by someone else.");
               }
            }
            for (VmSettingsMapping mapping : settings) {
               VmRecoverySettings saved = (VmRecoverySettings) mapping.settings.clone();
               saved.changeVersion++;
               saved.status = RecoverySettings.Status.ok;
               putVmSettings(mapping.key, saved);
               peer().putVmSettings(mapping.key, saved);
            }
            return null;
         });
      }
   }
}
