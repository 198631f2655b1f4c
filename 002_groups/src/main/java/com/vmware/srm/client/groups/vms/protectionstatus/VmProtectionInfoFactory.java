/*
 * Builds per-VM protection status entries for one VM protection group, asynchronously, and returns
 * them as a partial result: the entries that could be built, plus a combined exception for
 * secondary lookups that failed. Each public entry point picks a Strategy, which sets the
 * server-side query spec and which protected and unprotected VMs enter the result. The group's
 * protection data is read first. Then the peer SRM server and remote-site connectivity are
 * checked. Depending on site role and connectivity, one of four branches gathers extra data in
 * parallel: mirror options, names of unmapped inventory objects, the peer group's task lists,
 * placeholder inventory names and NSX backing of networks. It then assembles
 * ProtectedVmProtectionInfo and UnprotectedVmProtectionInfo objects.
 */
package com.vmware.srm.client.groups.vms.protectionstatus;

import com.vmware.dr.client.shared.utils.NetworkUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Promises.PromiseResultAccessor;
import com.vmware.srm.client.groups.util.GroupVmsRetriever;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmProtectionInfo;
import com.vmware.srm.client.groups.vms.protection.UnprotectedVmProtectionInfo;
import com.vmware.srm.client.groups.vms.protection.VmProtectionInfo;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.exceptions.PartialResult;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder.TraversalSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultImpl;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.infrastructure.utils.MorefPartiallyEquals;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.hbrProvider.fault.HmsGroupNotFound;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectedVm.Peer;
import com.vmware.vim.binding.dr.replication.ProtectedVm.PlaceholderVmInfo;
import com.vmware.vim.binding.dr.replication.ProtectedVm.RecoveryLocationDetails;
import com.vmware.vim.binding.dr.replication.ProtectedVm.ReplicationProviderVmDetails;
import com.vmware.vim.binding.dr.replication.ProtectionGroup.ReplicationProviderGroupDetails;
import com.vmware.vim.binding.dr.replication.ProtectionGroup.State;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.GroupProtectionData;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.ProtectedVmTask;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.QueryProtectionDataSpec;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.VmMirrorOptionResult;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.VmProtectionData;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.dr.vvolProvider.VmDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.dr.vvolProvider.fault.VvolVmFault;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The returned promises fail when the group's own protection data cannot be read; failures of the
 * lookups gathered through Promises.allWithException are reported as the PartialResult's error
 * instead, next to whatever entries were built.
 */
public class VmProtectionInfoFactory {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmProtectionInfoFactory.class);

   /**
    * Used for every server lookup, connectivity check and property collector query, for the local
    * group and for its peer alike.
    */
   private final SrmServersView _view;
   /**
    * The three strategies keep no fields, so one instance of each is shared by all calls.
    */
   private final Strategy _allVmsStrategy;
   private final Strategy _protectedVmsStrategy;
   private final Strategy _unprotectVmsStrategy;

   /**
    * Value carried by every PartialResult this factory returns; protected entries come first,
    * followed by unprotected ones when the strategy yields any.
    */
   public static class Result {
      public final List<VmProtectionInfo> vmInfos;

      public Result(List<VmProtectionInfo> infos) {
         // Callers pass an empty list rather than null when no VM entry could be built.
         Validate.notNull(infos);
         this.vmInfos = infos;
      }
   }

   public VmProtectionInfoFactory(SrmServersView view) {
      Validate.notNull(view, "view");
      this._view = view;
      this._allVmsStrategy = new AllVmsStrategy();
      this._protectedVmsStrategy = new ProtectedVmsStrategy();
      this._unprotectVmsStrategy = new UnprotectedVmStrategy();
   }

   /**
    * All protected VMs of the group and no unprotected ones, because ProtectedVmsStrategy sets
    * allProtectedVms when no morefs are given.
    */
   public Promise<PartialResult<Result, Exception>> getProtectedVmProtectionInfo(ManagedObjectReference pgMoref) {
      return getVmProtectionInfo(pgMoref, null /* pvmMoref */, null /* filterUnprotectedVms */, _protectedVmsStrategy);
   }

   public Promise<PartialResult<Result, Exception>> getProtectedVmProtectionInfo(ManagedObjectReference pgMoref,
                                                                                 ManagedObjectReference pvmMoref) {
      // Wraps the single moref in a one-element array; a null pvmMoref is rejected by
      // Validate.noNullElements when the query spec is built.
      return getVmProtectionInfo(pgMoref, new ManagedObjectReference[]{pvmMoref}, null /* filterUnprotectedVms */, _protectedVmsStrategy);
   }

   public Promise<PartialResult<Result, Exception>> getProtectedVmProtectionInfo(ManagedObjectReference pgMoref,
                                                                                 ManagedObjectReference[] pvmMorefs) {
      // A null or empty array asks the server for all protected VMs; any null element is rejected
      // when the spec is built.
      return getVmProtectionInfo(pgMoref, pvmMorefs, null /* filterUnprotectedVms */, _protectedVmsStrategy);
   }

   public Promise<PartialResult<Result, Exception>> getUnprotectedVmProtectionInfo(ManagedObjectReference pgMoref) {
      // Only unprotected VMs are returned, yet the server query still covers all protected VMs so
      // that they can be told apart from unprotected ones.
      return getVmProtectionInfo(pgMoref, null /* pvm morefs */, null /* filterUnprotectedVms */, _unprotectVmsStrategy);
   }

   public Promise<PartialResult<Result, Exception>> getUnprotectedVmProtectionInfo(ManagedObjectReference pgMoref,
                                                                                   Set<ManagedObjectReference> unprotectedVms) {
      // The set acts as a filter through retainAll: VMs in it that are not unprotected are
      // dropped, and the filter itself is never added to the result.
      return getVmProtectionInfo(pgMoref, null /* pvm morefs */, unprotectedVms, _unprotectVmsStrategy);
   }

   public Promise<PartialResult<Result, Exception>> getVmProtectionInfo(ManagedObjectReference pgMoref) {
      // Protected and unprotected VMs together, with no filter on either kind.
      return getVmProtectionInfo(pgMoref, null /* pvm morefs */, null /* filterUnprotectedVms */, _allVmsStrategy);
   }

   private Promise<ProtectedVmTask[]> getPromiseForProtectedSite(
      SrmServersView view,
      ManagedObjectReference pgMoref) {

         // Reads both task lists of the peer group in one property collector call and concatenates
         // them, protect tasks first, then unprotect tasks; on the recovery site the merged array
         // serves as unprotect tasks for protected VMs and as protect tasks for unprotected VMs.
         return PCUtil.retrieveProperties(view, pgMoref, new String[]{ "protectVmsTaskList", "unprotectVmsTaskList" })
            .thenApply(pcResult -> {
               List<ProtectedVmTask> protectedVmTasks = new ArrayList<>();
               protectedVmTasks.addAll(Arrays.asList((ProtectedVmTask[]) pcResult.getProperty(pgMoref, "protectVmsTaskList")));
               protectedVmTasks.addAll(Arrays.asList((ProtectedVmTask[]) pcResult.getProperty(pgMoref, "unprotectVmsTaskList")));
               return protectedVmTasks.toArray(new ProtectedVmTask[protectedVmTasks.size()]);
            });
   }


   private Promise<ProtectedVmTask[]> getPromiseForRecoverySite(
      SrmServersView view,
      ManagedObjectReference pgMoref) {

         // Repair tasks of the peer group; used from the protected site, where repair tasks live
         // on the recovery-site group.
         return PCUtil.retrieveProperty(view, pgMoref, "repairVmsTaskList");
   }

   /**
    * Builds one entry per protected VM item, in input order. Every PromiseResult argument may be
    * null or failed; the code then falls back to an empty PcResult or to null tasks, which lets
    * the site-down paths pass null for data they cannot fetch.
    */
   private List<VmProtectionInfo> createProtectedVmProtectionInfo(
            GroupProtectionData data,
            VmProtectionData[] pvmItems,
            PromiseResult<ProtectedVmTask[]> vmTasksResult,
            PromiseResult<PcResult> vcPlaceholdersPromiseResult,
            PromiseResult<MirrorOptionsWithMissingMappings> mappingMissingPromiseResult,
            Map<ManagedObjectReference, Boolean> nsxBackedMap) {

      List<VmProtectionInfo> result = new LinkedList<>();
      // A null or empty item array yields an empty, still mutable list, so callers can append
      // unprotected entries to it.
      if (ArrayUtils.isEmpty(pvmItems)) {
         return result;
      }

      // Empty default so the status provider always receives a PcResult when the mapping lookup
      // was skipped or failed.
      PcResult missingMappings = new PcResultImpl(Collections.emptyList());
      if (mappingMissingPromiseResult != null && mappingMissingPromiseResult.isSuccessful()) {
         missingMappings = mappingMissingPromiseResult.getResult().missingMappings;
      }

      PcResult vcPlaceholders = new PcResultImpl(Collections.emptyList());
      if (vcPlaceholdersPromiseResult != null && vcPlaceholdersPromiseResult.isSuccessful()) {
         vcPlaceholders = vcPlaceholdersPromiseResult.getResult();
      }

      ProtectedVmTask[] unprotectTasks = null;
      ProtectedVmTask[] repairTasks = null;

      // The local group holds only its own side's task list; the other list comes from the peer
      // group query. On the protected site, unprotect tasks are local and repair tasks are remote;
      // on the recovery site it is the reverse.
      State state = data.state;
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         unprotectTasks = data.unprotectVmsTaskList;
         if (vmTasksResult != null && vmTasksResult.isSuccessful()) {
            repairTasks = vmTasksResult.getResult();
         }
      } else {
         repairTasks = data.repairVmsTaskList;
         if (vmTasksResult != null && vmTasksResult.isSuccessful()) {
            unprotectTasks = vmTasksResult.getResult();
         }
      }


      // Items come from the local group, so item.key is the local VM and peer.protectedVm is the
      // VM on the other site.
      for (VmProtectionData item : pvmItems) {
         Peer peer = item.peer;
         ReplicationProviderVmDetails pvmProviderDetails = item.providerDetails;

         Boolean peerVMotionEligible = null;
         // The peer's provider details may be absent; peerVMotionEligible then stays null, which
         // makes the VM ineligible for vMotion below unless the recovery-site branch sets it.
         if (peer.providerDetails != null) {
            peerVMotionEligible = peer.providerDetails.migrationSupported;
         }

         ManagedObjectReference protectedSitePvm = item.key;
         ManagedObjectReference recoverySitePvm = peer.protectedVm;
         // On the recovery site the roles swap: the peer VM is the protected-site VM, its provider
         // details describe the protected VM, and the local details feed the peer eligibility flag
         // instead.
         if (!ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            protectedSitePvm = peer.protectedVm;
            recoverySitePvm = item.key;
            pvmProviderDetails = peer.providerDetails;
            peerVMotionEligible = item.providerDetails != null ? item.providerDetails.migrationSupported : peerVMotionEligible;
         }

         ProtectedVm.VmInfo vmInfo = item.vmInfo;
         // Unescaping writes back into item.vmInfo, the same object handed to the status provider
         // and to the created info.
         vmInfo.name = MixedUtil.unescapeVimEntityNameSpecialChars(vmInfo.name);

         PlaceholderVmInfo placeholderVmInfo = item.placeholderVmInfo;
         RecoveryLocationDetails recoveryLocationDetails = item.recoveryLocationDetails;
         boolean isTemplate = item.productionVmInfo.template;
         // True only when the protected-side details report migrationSupported as TRUE and the
         // other side produced a non-null migrationSupported value; the value of that other flag
         // is not checked here, only its presence.
         Boolean vMotionEligible = pvmProviderDetails != null
                 && pvmProviderDetails.migrationSupported != null
                 && pvmProviderDetails.migrationSupported
                 && peerVMotionEligible != null;

         // The provider receives both task arrays and the missing mappings; either task array may
         // be null when its lookup failed or was not made.
         ProtectionStatusProvider provider = new ProtectedVmStatusProvider(
                 protectedSitePvm, recoverySitePvm, vmInfo, placeholderVmInfo,
                 pvmProviderDetails, recoveryLocationDetails, unprotectTasks,
                 repairTasks, missingMappings);

         VmProtectionInfo info = new ProtectedVmProtectionInfo(
                    item.key,
                    vmInfo,
                    placeholderVmInfo,
                    recoveryLocationDetails,
                    provider,
                    isTemplate,
                    vcPlaceholders,
                    getReplicationGroups(pvmProviderDetails),
                    vMotionEligible,
                    nsxBackedMap);
         result.add(info);
      }
      return result;
   }

   /**
    * Builds one entry per unprotected VM. mappingMissingPromiseResult is dereferenced without a
    * null check, so callers must pass a PromiseResult; a failed one leaves mirror options null and
    * missing mappings empty.
    */
   private List<VmProtectionInfo> createUnprotectedVmProtectionInfo(
         GroupProtectionData data,
         Collection<ManagedObjectReference> unprotectedVms,
         PromiseResult<ProtectedVmTask[]> protectedVmTasksResult,
         PromiseResult<MirrorOptionsWithMissingMappings> mappingMissingPromiseResult) {

      // Returns an immutable empty list; callers only append this result to their own lists, never
      // add to it.
      if (CollectionUtils.isEmpty(unprotectedVms)) {
         return Collections.emptyList();
      }

      List<VmMirrorOptionResult> mirrorOptions = null;
      PcResult missingMappings = new PcResultImpl(Collections.emptyList());
      if (mappingMissingPromiseResult.isSuccessful()) {
         mirrorOptions = mappingMissingPromiseResult.getResult().mirrorOptions;
         missingMappings = mappingMissingPromiseResult.getResult().missingMappings;
      }

      List<VmProtectionInfo> result = new LinkedList<>();
      DynamicData[] protectedVmTasks = null;

      // Provider details and protect tasks are read from whichever group sits on the protected
      // site: the local data there, otherwise the peer details and the remote task query.
      State state = data.state;
      ReplicationProviderGroupDetails groupProviderDetails;
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         groupProviderDetails = data.providerDetails;
         protectedVmTasks = data.protectVmsTaskList;
      } else {
         groupProviderDetails = data.peer.providerDetails;
         if (protectedVmTasksResult != null && protectedVmTasksResult.isSuccessful()) {
            protectedVmTasks = protectedVmTasksResult.getResult();
         }
      }

      for (ManagedObjectReference moref : unprotectedVms) {
         // Null when no mirror options were fetched or none matches this moref.
         VmMirrorOptionResult mirrorOption = findMirrorOption(moref, mirrorOptions);
         ProtectionStatusProvider provider = new UnprotectedVmStatusProvider(
               moref,
               groupProviderDetails,
               mirrorOption,
               protectedVmTasks,
               missingMappings);
         // The name falls back to the moref value. A mirror option with a value supplies both name
         // and template flag. A faulted option takes the VM name from the first HMS or vVol fault
         // matching the group's provider type. Without any option, a vVol group's own unprotected
         // VM list is searched.
         String name = moref.getValue();
         boolean isTemplate = false;
         if (mirrorOption != null) {
            if (mirrorOption.value != null) {
               name = mirrorOption.value.name;
               isTemplate = mirrorOption.value.template;
            } else {
               // When the faults hold no matching fault type, orElse(null) leaves the name null
               // instead of the moref value; with non-HMS, non-vVol provider details the moref
               // value is kept.
               if (!ArrayUtils.isEmpty(mirrorOption.faults)) {
                  if (groupProviderDetails instanceof GroupDetails) {
                     name = Arrays.stream(mirrorOption.faults)
                              .filter(fault -> fault instanceof HmsGroupNotFound)
                              .findFirst()
                              .map(fault -> ((HmsGroupNotFound) fault).getVmName())
                              .orElse(null);
                  } else if (groupProviderDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
                     name = Arrays.stream(mirrorOption.faults)
                              .filter(fault -> fault instanceof VvolVmFault)
                              .findFirst()
                              .map(fault -> ((VvolVmFault) fault).getVmName())
                              .orElse(null);
                  }
               }
            }
         } else if (groupProviderDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
            com.vmware.vim.binding.dr.vvolProvider.GroupDetails vVolProviderDetails =
                  (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) groupProviderDetails;
            // ManagedObjectUtil.areEqual does the comparison; orElse(name) keeps the moref value
            // when the VM is not listed.
            if (!ArrayUtils.isEmpty(vVolProviderDetails.unprotectedVms)) {
               name = Arrays.stream(vVolProviderDetails.unprotectedVms)
                     .filter(vmInfo -> ManagedObjectUtil.areEqual(moref, vmInfo.key))
                     .findFirst()
                     .map(VmInfo::getName)
                     .orElse(name);
            }
         }
         // Template is false unless a mirror option value said otherwise.
         VmProtectionInfo info = new UnprotectedVmProtectionInfo(
                  moref,
                  name,
                  isTemplate,
                  provider,
                  getReplicationGroups(moref, groupProviderDetails));
         result.add(info);
      }
      return result;
   }

   /**
    * Fetches name and parent for each unmapped object and for its direct parent (one traversal
    * step, no loop). Called only with a non-empty set; handleMirrorOptionsPromise skips it
    * otherwise.
    */
   private Promise<PcResult> getVcPromiseForMissingMappingMorefs(
         SrmServersView view,
         Set<ManagedObjectReference> morefs) {

      List<ObjectSpec> specs = morefs
            .stream()
            .map(moref -> {
               ObjectSpecBuilder builder = new ObjectSpecBuilder(moref);
               builder.traverseTo("parent");
               return builder.build();
            })
            .collect(Collectors.toList());

      PropertySpec propertySpec = PCUtil.createPropertySpec(
            "ManagedEntity",
            new String[]{"name", "parent"});

      return PCUtil.retrieveProperties(
            view,
            new FilterSpec[]{PCUtil.createFilterSpec(specs, new PropertySpec[]{propertySpec})});
   }

   private Promise<PcResult> getVcPromiseForPlaceholderMorefs(SrmServersView view, Set<ManagedObjectReference> morefs) {
      // Skips the round trip when there is nothing to resolve and resolves with an empty PcResult,
      // so callers always get a PcResult.
      if (CollectionUtils.isEmpty(morefs)) {
         return Promises.resolve(new PcResultImpl(Collections.emptyList()));
      }

      // One object spec per moref; folders get a recursive parent traversal, other objects only
      // their own properties.
      List<ObjectSpec> objSpecs = new ArrayList<>(morefs.size());
      for (ManagedObjectReference moRef : morefs) {
         objSpecs.add(createObjSpec(moRef));
      }

      return PCUtil.retrieveProperties(view,
            new FilterSpec[]{PCUtil.createFilterSpec(objSpecs,
               new PropertySpec[]{PCUtil.createPropertySpec("ManagedEntity", new String[] {"parent", "name"})})});
   }

   /**
    * Builds the spec whose traversal decides how far up the inventory the collector walks from
    * this object.
    */
   private ObjectSpec createObjSpec(ManagedObjectReference moRef) {
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(moRef);

      // For folders, follow the parent chain recursively.
      if (moRef.getType().equals("Folder")) {

         TraversalSpecBuilder parentTraversal = specBuilder.traverseTo("parent");
         // Pointing the traversal's loop at its own name makes it follow parent again from each
         // parent it reaches, up to the inventory root.
         parentTraversal.loopTo(parentTraversal.getName());
      }

      return specBuilder.build();
   }

   /**
    * Returns the first option whose key partially equals the moref, or null for an empty list or
    * no match; partial equality is delegated to MorefPartiallyEquals.
    */
   private VmMirrorOptionResult findMirrorOption(ManagedObjectReference moref,
                                                 List<VmMirrorOptionResult> mirrorOptions) {
      if (CollectionUtils.isEmpty(mirrorOptions)) {
         return null;
      }

      VmMirrorOptionResult result = null;
      for (VmMirrorOptionResult option : mirrorOptions) {
         if (MorefPartiallyEquals.partiallyEquals(moref, option.key)) {
            result = option;
            break;
         }
      }
      return result;
   }

   /**
    * Resolves the SRM server owning the group by the moref's server GUID, then calls
    * queryProtectionData on a group stub; FuturePromise serves as the callback, so the returned
    * promise completes with the server's answer or fault.
    */
   private Promise<GroupProtectionData> getGroupProtectionData(
            ManagedObjectReference pgMoref,
            ManagedObjectReference[] pvmMorefs,
            final SrmServersView view,
            Strategy strategy) {

      final Promise<SrmServer> srmServerPromise = view.getServerBy(pgMoref.getServerGuid());
      return srmServerPromise.thenCompose(srmServer -> {

         VmProtectionGroup group = (VmProtectionGroup) srmServer.service().createStub(pgMoref);
         FuturePromise<GroupProtectionData> protectionDataPromise = new FuturePromise<>();
         group.queryProtectionData(
               strategy.createProtectionDataSpec(pvmMorefs),
               protectionDataPromise);
         return protectionDataPromise;
      });
   }

   /**
    * Unites the inventory morefs named in placeholder creation faults and in mirror option faults,
    * dropping the mapping strings; duplicates collapse in the HashSet.
    */
   private Set<ManagedObjectReference> getMissingMappings(
         VmProtectionData[] pvmData,
         List<VmMirrorOptionResult> mirrorOptions) {

      if (ArrayUtils.isEmpty(pvmData) && CollectionUtils.isEmpty(mirrorOptions)) {
         return Collections.emptySet();
      }

      Set<ManagedObjectReference> morefs = new HashSet<>();
      if (ArrayUtils.isNotEmpty(pvmData)) {
         // extractMissingMappings takes an array, so one fault is passed through a reused
         // one-element array; a null placeholderCreationFault is handed over as is.
         Exception[] faultHolder = new Exception[1];
         for (VmProtectionData pvmItem : pvmData) {
            // placeholderVmInfo is dereferenced without a null check, so every item must carry it.
            PlaceholderVmInfo placeholderVmInfo = pvmItem.placeholderVmInfo;
            faultHolder[0] = placeholderVmInfo.placeholderCreationFault;
            // In placeholderCreationFault take out all the missing morefs.
            Map<ManagedObjectReference, String> missingMappings = ProtectionStatusUtil.extractMissingMappings(faultHolder);
            morefs.addAll(missingMappings.keySet());
         }
      }

      if (CollectionUtils.isNotEmpty(mirrorOptions)) {
         for (VmMirrorOptionResult option : mirrorOptions) {
            // In mirror option result faults take out all the missing morefs.
            Map<ManagedObjectReference, String> missingMappings = ProtectionStatusUtil.extractMissingMappings(option.faults);
            morefs.addAll(missingMappings.keySet());
         }
      }

      return morefs;
   }

   /**
    * Collects every inventory object a placeholder refers to (folder, datacenter, resource pool,
    * compute resource, host) plus the network of each network-backed protected device, for name
    * and parent resolution.
    */
   private Set<ManagedObjectReference> getPlaceholderMorefs(VmProtectionData[] data) {
      if (ArrayUtils.isEmpty(data)) {
         return Collections.emptySet();
      }

      Set<ManagedObjectReference> result = new HashSet<>();

      for (VmProtectionData pvmData : data) {
         PlaceholderVmInfo placeholderVmInfo = pvmData.placeholderVmInfo;
         result.add(placeholderVmInfo.folder);
         result.add(placeholderVmInfo.datacenter);
         result.add(placeholderVmInfo.resourcePool);
         result.add(placeholderVmInfo.computeResource);
         result.add(placeholderVmInfo.host);
         RecoveryLocationDetails recoveryLocationDetails = pvmData.recoveryLocationDetails;
         // recoveryLocationDetails must be non-null; only its device array may be empty.
         if (!ArrayUtils.isEmpty(recoveryLocationDetails.protectedDevice)) {
            for (DeviceInfo deviceInfo : recoveryLocationDetails.protectedDevice) {
               if (deviceInfo.backing instanceof NetworkDeviceBackingLocator) {
                  NetworkDeviceBackingLocator backing = (NetworkDeviceBackingLocator) deviceInfo.backing;
                  result.add(backing.network);
               }
            }
         }
      }
      // Any of the fields above may be null, and HashSet keeps one null element; removing it stops
      // a null moref from reaching the object specs.
      result.remove(null);

      return result;
   }

   /**
    * Shared pipeline for every public entry point: validate the group moref, query its protection
    * data, then let handlePeerGroupMoref choose a branch by site role and connectivity.
    */
   private Promise<PartialResult<Result, Exception>> getVmProtectionInfo(
            ManagedObjectReference pgMoref,
            ManagedObjectReference[] pvmMorefs,
            Set<ManagedObjectReference> unprotectedVms,
            final Strategy strategy) {

      // Validation throws synchronously, before any promise exists, so callers see bad arguments
      // as exceptions and not as failed promises.
      if (pgMoref == null) {
         throw new IllegalArgumentException("pgMoref");
      } else {
         // Only VM protection groups are accepted; the stub created later is cast to
         // VmProtectionGroup.
         if (!"DrReplicationVmProtectionGroup".equals(pgMoref.getType())) {
            throw new IllegalArgumentException("pgMoref.type");
         }
      }

      Promise<GroupProtectionData> data = getGroupProtectionData(pgMoref, pvmMorefs, _view, strategy);

      return data.thenCompose(groupProtectionData -> {
         // The group's own state tells whether this server is the protected or the recovery site;
         // every later branch depends on it.
         final boolean onProtectedSite = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(groupProtectionData.state);
         // peer.group is dereferenced in handlePeerGroupMoref, so the protection data must name a
         // peer group.
         ManagedObjectReference peerGroup = groupProtectionData.peer.group;

         return handlePeerGroupMoref(pgMoref, strategy, _view, groupProtectionData, onProtectedSite, peerGroup, unprotectedVms);
      });
   }


   /**
    * Decides whether the peer site counts as connected: false when the peer SRM server cannot be
    * resolved; otherwise the result of the remote-site connectivity check, where a failed check
    * also counts as disconnected.
    */
   private Promise<? extends PartialResult<Result, Exception>> handlePeerGroupMoref(
            ManagedObjectReference pgMoref,
            Strategy strategy,
            final SrmServersView view,
            final GroupProtectionData groupProtectionData,
            final boolean onProtectedSite,
            final ManagedObjectReference peerGroupMoref,
            final Set<ManagedObjectReference> unprotectedVms) {

      //Check that the peer SRM server is available and the remote site is connected
      return view.getServerBy(peerGroupMoref.getServerGuid())
         .materialize()
         .thenCompose(peerServerResult -> {

            // materialize turns a failed server lookup into a PromiseResult, so the flow continues
            // with local data only instead of failing.
            if (!peerServerResult.isSuccessful()) {
               LOGGER.warn("Unable to get SRM", peerServerResult.getError());
               return getResultVms(pgMoref, strategy, groupProtectionData, onProtectedSite, false, unprotectedVms);
            } else {
               // The connectivity check is materialized too; only a successful TRUE result counts
               // as connected.
               return ConnectivityUtil.getRemoteSiteConnected(pgMoref, view)
                     .materialize()
                     .thenCompose(connectedResult -> {

                        return getResultVms(pgMoref, strategy, groupProtectionData, onProtectedSite,
                           connectedResult.isSuccessful() && connectedResult.getResult(), unprotectedVms);
                     });
            }
         });
   }

   /**
    * Chooses one of four builders: connected on the protected site, connected on the recovery
    * site, protected site with its recovery site down, and recovery site with its protected site
    * down.
    */
   private Promise<PartialResult<Result, Exception>> getResultVms(
         ManagedObjectReference pgMoref,
         Strategy strategy,
         final GroupProtectionData data,
         final boolean onProtectedSite,
         final boolean isConnected,
         final Set<ManagedObjectReference> unprotectedVms) {

      if (isConnected) {
         if (onProtectedSite) {
            return resultOnProtectedSite(pgMoref, data, strategy, unprotectedVms);
         } else {
            return resultOnRecoverySite(data, strategy, unprotectedVms);
         }
      } else {
         //only data available locally
         if (onProtectedSite) {
            LOGGER.warn("Recovery site is down, will return whatever we got from protected site.");
            // On the protected site the local data still lists unprotected VMs and can fetch
            // mirror options, so this branch returns both kinds.
            return resultOnRecoverySiteDown(pgMoref, data, strategy, unprotectedVms);
         }

         LOGGER.warn("Protected site is down, will return whatever we got from recovery site.");
         // From the recovery site alone only protected VM items are usable; unprotected VMs and
         // any filter are left out.
         return resultOnProtectedSiteDown(data, strategy);
      }
   }

   /**
    * Connected on the protected site: runs four lookups in parallel and waits for all of them with
    * allWithException, so one failure cannot cancel the others.
    */
   private Promise<PartialResult<Result, Exception>> resultOnProtectedSite(
      ManagedObjectReference pgMoref,
      final GroupProtectionData data,
      Strategy strategy,
      Set<ManagedObjectReference> filterUnprotectedVms) {

      // The strategy applies the caller's filter and may yield an empty set, for example with
      // ProtectedVmsStrategy.
      Set<ManagedObjectReference> unprotectedVms = strategy.getUnprotectedVms(data, filterUnprotectedVms);
      VmProtectionData[] protectedVmData = strategy.getProtectedVmItems(data);

      List<Promise<?>> queries = new LinkedList<>();

      // Contains the mirror options.
      final Promise<MirrorOptionsWithMissingMappings> missingMappingsPromise =
                  getMissingMappingsPromise(pgMoref, data, true, _view, unprotectedVms, protectedVmData);
      queries.add(missingMappingsPromise);

      // Repair tasks live on the recovery-site peer group, which is queried here.
      final Promise<ProtectedVmTask[]> recoverySitePromise =
                  getPromiseForRecoverySite(_view, data.peer.group);
      queries.add(recoverySitePromise);

      // Contains resolved placeholders
      Set<ManagedObjectReference> morefs = getPlaceholderMorefs(protectedVmData);

      final Promise<PcResult> vcPlaceholderPromise =
                  getVcPromiseForPlaceholderMorefs(_view, morefs);

      queries.add(vcPlaceholderPromise);
      // Each lookup is held in its own variable as well, because the handler reads each result
      // back from the accessor by its promise.
      Promise<Map<ManagedObjectReference, Boolean>> nsxBackedPromise = areNsxBacked(protectedVmData);
      queries.add(nsxBackedPromise);
      return Promises.allWithException(queries.toArray(new Promise[queries.size()]))
            .thenApply(promiseResultAccessor -> handleResultOnProtectedSite(data, unprotectedVms, protectedVmData,
                  missingMappingsPromise, recoverySitePromise, vcPlaceholderPromise, nsxBackedPromise,
                  promiseResultAccessor));
   }

   /**
    * Turns the settled lookups into a PartialResult: every failed lookup except the NSX one adds
    * an error, and building still goes on with fallbacks.
    */
   private PartialResult<Result, Exception> handleResultOnProtectedSite(GroupProtectionData data,
         Set<ManagedObjectReference> unprotectedVms, VmProtectionData[] protectedVmData,
         Promise<MirrorOptionsWithMissingMappings> missingMappingsPromise,
         Promise<ProtectedVmTask[]> recoverySitePromise, Promise<PcResult> vcPlaceholderPromise,
         Promise<Map<ManagedObjectReference, Boolean>> nsxBackedPromise, PromiseResultAccessor promiseResultAccessor) {
      List<Exception> errors = new ArrayList<>();
      PromiseResult<MirrorOptionsWithMissingMappings> missingMappings = promiseResultAccessor.getResult(missingMappingsPromise);
      if (!missingMappings.isSuccessful()) {
         errors.add(missingMappings.getError());
      }

      PromiseResult<ProtectedVmTask[]> protectedVmTasks = promiseResultAccessor.getResult(recoverySitePromise);
      if (!protectedVmTasks.isSuccessful()) {
         errors.add(protectedVmTasks.getError());
      }

      PromiseResult<PcResult> vcPlaceholdersResult = promiseResultAccessor.getResult(vcPlaceholderPromise);
      if (!vcPlaceholdersResult.isSuccessful()) {
         errors.add(vcPlaceholdersResult.getError());
      }

      PromiseResult<Map<ManagedObjectReference, Boolean>> nsxBackedResult = promiseResultAccessor.getResult(nsxBackedPromise);
      // An NSX lookup failure is not reported; an empty map is used instead.
      Map<ManagedObjectReference, Boolean> nsxBackedMap =
            nsxBackedResult.isSuccessful() ? nsxBackedResult.getResult() : new HashMap<>();
      List<VmProtectionInfo> result = createProtectedVmProtectionInfo(
            data, protectedVmData, protectedVmTasks, vcPlaceholdersResult, missingMappings, nsxBackedMap);

      // Unprotected entries are built only when the strategy returned some, and they are appended
      // after the protected entries.
      if (CollectionUtils.isNotEmpty(unprotectedVms)) {
         List<VmProtectionInfo> unprotectedVmProtecionInfo =
                  createUnprotectedVmProtectionInfo(data, unprotectedVms, protectedVmTasks, missingMappings);
         result.addAll(unprotectedVmProtecionInfo);
      }

      // The collected errors are merged into one exception by ExceptionUtil.combine.
      return PartialResult.newPartialResult(
            new Result(result),
            ExceptionUtil.combine(errors.toArray(new Exception[errors.size()])));
   }

   /**
    * Mirror options and unmapped objects matter only for an active group; any other state resolves
    * with both fields null without contacting a server.
    */
   private Promise<MirrorOptionsWithMissingMappings> getMissingMappingsPromise(
            ManagedObjectReference pgMoref,
            GroupProtectionData data,
            boolean onProtectedSite,
            SrmServersView view,
            Set<ManagedObjectReference> unprotectedVms,
            VmProtectionData[] protectedVmData) {

      Promise<MirrorOptionsWithMissingMappings> missingMappingsPromise =
            Promises.resolve(new MirrorOptionsWithMissingMappings(null, null));
      // pgMoref and this state must describe the same group: callers on the recovery site pass the
      // peer group moref together with onProtectedSite false, so the peer's state is checked.
      final State state = onProtectedSite ? data.state : data.peer.state;
      if (!State.active.equals(state)) {
         return missingMappingsPromise;
      }

      // The SRM service for the group moref is resolved before the mirror options can be
      // requested.
      return TopologyUtil.getSrmService(view, pgMoref, false)
            .thenCompose(srmService -> {
               return handleMirrorOptionsPromise(pgMoref, view, protectedVmData, unprotectedVms, srmService);
            });
   }

   /**
    * Chains two steps: fetch mirror options for the unprotected VMs, then, only if protected items
    * or options name unmapped objects, query the inventory for their names and parents.
    */
   private Promise<MirrorOptionsWithMissingMappings> handleMirrorOptionsPromise(ManagedObjectReference pgMoref,
         SrmServersView view, VmProtectionData[] protectedVmData, Set<ManagedObjectReference> unprotectedVms,
         SrmService srmService) {
      Promise<List<VmMirrorOptionResult>> mirrorOptionsPromise =
            ProtectionStatusUtil.retrieveMirrorOptions(pgMoref, unprotectedVms, srmService);

      return mirrorOptionsPromise.thenCompose(mirrorOptions -> {

         // Take out all dangling mappings in protectedVmData and mirrorOptions.
         Set<ManagedObjectReference> missingMappings = getMissingMappings(protectedVmData, mirrorOptions);
         if (CollectionUtils.isEmpty(missingMappings)) {
            // With nothing unmapped, missingMappings stays null instead of an empty PcResult.
            return Promises.resolve(new MirrorOptionsWithMissingMappings(mirrorOptions, null));
         } else {
            // If we found some moref's without mapping, query the VC for their names and parents.
            Promise<PcResult> missingMappingsPromise =
                  getVcPromiseForMissingMappingMorefs(view, missingMappings);

            return missingMappingsPromise
                  .thenApply(missingMappingsResult -> new MirrorOptionsWithMissingMappings(mirrorOptions, missingMappingsResult));
         }
      });
   }

   /**
    * Pairs the mirror options with the inventory lookup for unmapped objects; either field may be
    * null, for example both when the group is not active.
    */
   private class MirrorOptionsWithMissingMappings {
      List<VmMirrorOptionResult> mirrorOptions;
      PcResult missingMappings;

      MirrorOptionsWithMissingMappings(List<VmMirrorOptionResult> mirrorOptionsList, PcResult  missingMappingsResult) {
         mirrorOptions = mirrorOptionsList;
         missingMappings = missingMappingsResult;
      }
   }

   /**
    * Recovery site without its protected site: builds protected entries from local data only, with
    * no tasks and no mirror options; unprotected VMs are left out.
    */
   private Promise<PartialResult<Result, Exception>> resultOnProtectedSiteDown(GroupProtectionData data, Strategy strategy) {

      VmProtectionData[] protectedVmData = strategy.getProtectedVmItems(data);

      // If there is no protected data, return empty.
      final Promise<PartialResult<Result, Exception>> result =
            Promises.resolve(PartialResult.newPartialResult(new Result(Collections.emptyList()), null));
      // The strategy returns an empty array, not null, when there are no protected items; this
      // branch then resolves immediately with an empty result.
      if (ArrayUtils.isEmpty(protectedVmData)) {
         return result;
      }

      Set<ManagedObjectReference> morefs = getPlaceholderMorefs(protectedVmData);

      // If there is nothing to resolve, build the result without placeholders or networks.
      if (morefs.isEmpty()) {
         // No inventory objects to resolve, so no query runs and the NSX map passed on is null.
         return Promises.resolve(PartialResult.newPartialResult(new Result(
               createProtectedVmProtectionInfo(data, protectedVmData, null, null, null, null)), null));
      }

      Promise<PcResult> placeholderMorefsPromise =
            getVcPromiseForPlaceholderMorefs(_view, morefs);
      Promise<Map<ManagedObjectReference, Boolean>> nsxBackedPromise = areNsxBacked(protectedVmData);

      // Only the placeholder lookup is materialized; its failure becomes the partial result's
      // error while entries are still built with an empty placeholder result.
      return nsxBackedPromise.thenCombine(placeholderMorefsPromise.materialize(), (nsxBackedMap, pcResult) -> {
         Exception error = null;
         if (!pcResult.isSuccessful()) {
            error = pcResult.getError();
         }

         List<VmProtectionInfo> protectedData =
                  createProtectedVmProtectionInfo(data, protectedVmData, null, pcResult, null, nsxBackedMap);

         return PartialResult.newPartialResult(new Result(protectedData), error);
      });
   }


   /**
    * Connected on the recovery site: mirror options and protect/unprotect tasks come from the peer
    * group on the protected site, while placeholders and NSX backing are resolved locally.
    */
   private Promise<PartialResult<Result, Exception>> resultOnRecoverySite(
      final GroupProtectionData data,
      Strategy strategy,
      Set<ManagedObjectReference> filterUnprotectedVms) {
      final ManagedObjectReference peerGroup = data.peer.group;

      final VmProtectionData[] protectedVmData = strategy.getProtectedVmItems(data);
      Set<ManagedObjectReference> unprotectedVms = strategy.getUnprotectedVms(data, filterUnprotectedVms);

      List<Promise<?>> queries = new LinkedList<>();

      // Wrapping the set in an already resolved promise lets the peer query be composed on it and
      // lets the handler read it back like any other lookup.
      final Promise<Set<ManagedObjectReference>> unprotectedMorefsPromise =
            Promises.resolve(unprotectedVms);
      queries.add(unprotectedMorefsPromise);

      // Bundles the peer-side mirror options and tasks into one promise whose parts keep their own
      // success or failure.
      Promise<PeerPgResultOnRecoverySite> peerPgMorefPromise =
            unprotectedMorefsPromise.thenCompose(unprotectedMorefs -> {
               return getPeerPgOnRecoverySitePromise(data, _view, peerGroup, protectedVmData, unprotectedMorefs);
            });
      queries.add(peerPgMorefPromise);

      // Placeholders belong to the local recovery-site VMs, so they are resolved through the local
      // item data.
      final Set<ManagedObjectReference> morefs = getPlaceholderMorefs(protectedVmData);
      Promise<PcResult> vcPlaceholderPromise =
            getVcPromiseForPlaceholderMorefs(_view, morefs);

      queries.add(vcPlaceholderPromise);
      Promise<Map<ManagedObjectReference, Boolean>> nsxBackedPromise = areNsxBacked(protectedVmData);
      queries.add(nsxBackedPromise);

      return Promises.allWithException(queries.toArray(new Promise[queries.size()]))
            .thenApply(promiseResultAccessor -> handleResultOnRecoverySite(data, protectedVmData,
                  unprotectedMorefsPromise, peerPgMorefPromise, vcPlaceholderPromise, nsxBackedPromise,
                  promiseResultAccessor));
   }

   /**
    * Gathers the networks backing the protected devices of every item and asks NetworkUtil which
    * are NSX-backed; an empty item array yields an empty network set.
    */
   private Promise<Map<ManagedObjectReference, Boolean>> areNsxBacked(VmProtectionData[] protectedVmData) {
      final Set<ManagedObjectReference> networks = new HashSet<>();
      for (VmProtectionData pvmData : protectedVmData) {
         RecoveryLocationDetails recoveryLocationDetails = pvmData.recoveryLocationDetails;
         if (!ArrayUtils.isEmpty(recoveryLocationDetails.protectedDevice)) {
            for (DeviceInfo deviceInfo : recoveryLocationDetails.protectedDevice) {
               if (deviceInfo.backing instanceof NetworkDeviceBackingLocator) {
                  NetworkDeviceBackingLocator backing = (NetworkDeviceBackingLocator) deviceInfo.backing;
                  networks.add(backing.network);
               }
            }
         }
      }
      return NetworkUtil.areNsxBacked(networks, _view);
   }

   /**
    * Queries the peer group for mirror options (gated on the peer's state) and for its protect and
    * unprotect tasks, waiting for both; each PromiseResult is stored as is, so one failing part
    * does not hide the other.
    */
   private Promise<PeerPgResultOnRecoverySite> getPeerPgOnRecoverySitePromise(GroupProtectionData data,
         SrmServersView view, ManagedObjectReference peerGroup, VmProtectionData[] protectedVmData,
         Set<ManagedObjectReference> unprotectedMorefs) {
      List<Promise<?>> promiseList = new LinkedList<>();

      Promise<MirrorOptionsWithMissingMappings> missingMappingsPromise =
            getMissingMappingsPromise(peerGroup, data, false, view, unprotectedMorefs, protectedVmData);
      promiseList.add(missingMappingsPromise);

      Promise<ProtectedVmTask[]> srmQuery = getPromiseForProtectedSite(view, peerGroup);
      promiseList.add(srmQuery);

      return Promises.allWithException(promiseList.toArray(new Promise[promiseList.size()]))
            .thenApply(resultAccessor -> new PeerPgResultOnRecoverySite(resultAccessor.getResult(missingMappingsPromise),
                  resultAccessor.getResult(srmQuery), peerGroup));
   }

   /**
    * Defaults stand in for the peer-side data: a successful empty mirror option pair and an empty
    * task array, so protected entries are still built when the peer query fails.
    */
   private PartialResult<Result, Exception> handleResultOnRecoverySite(GroupProtectionData data,
         VmProtectionData[] protectedVmData, Promise<Set<ManagedObjectReference>> unprotectedMorefsPromise,
         Promise<PeerPgResultOnRecoverySite> peerPgMorefPromise, Promise<PcResult> vcPlaceholderPromise,
         Promise<Map<ManagedObjectReference, Boolean>> nsxBackedPromise, PromiseResultAccessor promiseResultAccessor) {
      List<Exception> errors = new ArrayList<>();

      PromiseResult<PcResult> vcPlaceholdersResult = promiseResultAccessor.getResult(vcPlaceholderPromise);

      PromiseResult<Set<ManagedObjectReference>> unprotectedMorefsResult =
            promiseResultAccessor.getResult(unprotectedMorefsPromise);

      PromiseResult<PeerPgResultOnRecoverySite> missingMappingsPromiseResult = promiseResultAccessor.getResult(peerPgMorefPromise);
      PromiseResult<MirrorOptionsWithMissingMappings> missingMappings =
            PromiseResult.<MirrorOptionsWithMissingMappings>fromResult(new MirrorOptionsWithMissingMappings(null, null));
      PromiseResult<ProtectedVmTask[]> protectedVmTasks = PromiseResult.<ProtectedVmTask[]>fromResult(new ProtectedVmTask[0]);

      PromiseResult<Map<ManagedObjectReference, Boolean>> nsxBackedResult = promiseResultAccessor.getResult(nsxBackedPromise);

      ManagedObjectReference peerPg = null;
      // On success the defaults are replaced by the peer's own results, which may themselves be
      // failures and are checked next.
      if (missingMappingsPromiseResult.isSuccessful()) {
         missingMappings = missingMappingsPromiseResult.getResult().mirrorOptionsAndMappings;
         protectedVmTasks = missingMappingsPromiseResult.getResult().protectedVmTasks;
         peerPg = missingMappingsPromiseResult.getResult().peerPg;
      } else {
         errors.add(missingMappingsPromiseResult.getError());
      }

      if (!missingMappings.isSuccessful()) {
         errors.add(missingMappings.getError());
      }

      if (!protectedVmTasks.isSuccessful()) {
         errors.add(protectedVmTasks.getError());
      }

      if (!unprotectedMorefsResult.isSuccessful()) {
         errors.add(unprotectedMorefsResult.getError());
      }

      if (!vcPlaceholdersResult.isSuccessful()) {
         errors.add(vcPlaceholdersResult.getError());
      }

      // As on the protected site, an NSX lookup failure is not reported and an empty map is used.
      Map<ManagedObjectReference, Boolean> nsxBackedMap =
            nsxBackedResult.isSuccessful() ? nsxBackedResult.getResult() : new HashMap<>();
      List<VmProtectionInfo> result = createProtectedVmProtectionInfo(
            data, protectedVmData, protectedVmTasks, vcPlaceholdersResult, missingMappings, nsxBackedMap);

      // Unprotected entries need the peer query to have succeeded, since peerPg is set only then;
      // without it the protect tasks and mirror options they rely on are unknown.
      if (peerPg != null && unprotectedMorefsResult.isSuccessful()) {
         List<VmProtectionInfo> unprotectedStatusData =
               createUnprotectedVmProtectionInfo(data, unprotectedMorefsResult.getResult(), protectedVmTasks, missingMappings);
         result.addAll(unprotectedStatusData);
      }

      // The errors are combined, then wrapped and combined once more into a single exception.
      return PartialResult.newPartialResult(new Result(result),
            ExceptionUtil.combine(new Exception[]{ExceptionUtil.combine(errors.toArray(new Exception[errors.size()]))}));
   }

   /**
    * Keeps the peer-side results together with the peer group moref, whose presence marks that the
    * combined peer query succeeded.
    */
   private class PeerPgResultOnRecoverySite {
      PromiseResult<MirrorOptionsWithMissingMappings> mirrorOptionsAndMappings;
      PromiseResult<ProtectedVmTask[]> protectedVmTasks;
      ManagedObjectReference peerPg;

      private PeerPgResultOnRecoverySite(PromiseResult<MirrorOptionsWithMissingMappings> mirrorOptionsAndMappingsResult,
            PromiseResult<ProtectedVmTask[]> protectedVmTasksResult, ManagedObjectReference group) {
         mirrorOptionsAndMappings = mirrorOptionsAndMappingsResult;
         protectedVmTasks = protectedVmTasksResult;
         peerPg = group;
      }
   }

   /**
    * Protected site without its recovery site: uses local items and unprotected VMs, plus mirror
    * options from the local group, with no tasks, placeholders or NSX data.
    */
   private Promise<PartialResult<Result, Exception>> resultOnRecoverySiteDown(ManagedObjectReference pgMoref,
         GroupProtectionData data, Strategy strategy, Set<ManagedObjectReference> filterUnprotectedVms) {

      VmProtectionData[] protectedVmData = strategy.getProtectedVmItems(data);
      Set<ManagedObjectReference> unprotectedVms = strategy.getUnprotectedVms(data, filterUnprotectedVms);

      List<Promise<?>> queries = new LinkedList<>();

      final Promise<Set<ManagedObjectReference>> unprotectedMorefsPromise =
            Promises.resolve(unprotectedVms);
      queries.add(unprotectedMorefsPromise);


      // The local group is on the protected site, so its own state gates the mirror option query.
      final Promise<MirrorOptionsWithMissingMappings> missingMappingsPromise =
                  unprotectedMorefsPromise.thenCompose(unprotectedMorefs -> getMissingMappingsPromise(pgMoref, data, true, _view,
                        unprotectedMorefs, protectedVmData));
      queries.add(missingMappingsPromise);
      return Promises.allWithException(queries.toArray(new Promise[queries.size()]))
            .thenApply(promiseResultAccessor -> handleResultOnRecoverySiteDown(data, protectedVmData,
                  unprotectedMorefsPromise, missingMappingsPromise, promiseResultAccessor));
   }

   /**
    * Reports mirror option and unprotected set failures, then builds entries with null tasks, null
    * placeholders and a null NSX map.
    */
   private PartialResult<Result, Exception> handleResultOnRecoverySiteDown(GroupProtectionData data,
         VmProtectionData[] protectedVmData, Promise<Set<ManagedObjectReference>> unprotectedMorefsPromise,
         Promise<MirrorOptionsWithMissingMappings> missingMappingsPromise, PromiseResultAccessor promiseResultAccessor) {
      List<Exception> errors = new ArrayList<>();
      PromiseResult<MirrorOptionsWithMissingMappings> missingMappings = promiseResultAccessor.getResult(missingMappingsPromise);
      if (!missingMappings.isSuccessful()) {
         errors.add(missingMappings.getError());
      }

      PromiseResult<Set<ManagedObjectReference>> unprotectedMorefsResult =
            promiseResultAccessor.getResult(unprotectedMorefsPromise);
      if (!unprotectedMorefsResult.isSuccessful()) {
         errors.add(unprotectedMorefsResult.getError());
      }

      // Protected entries get the mirror option result only for its missing mappings.
      List<VmProtectionInfo> result =
            createProtectedVmProtectionInfo(data, protectedVmData, null, null, missingMappings, null);

      // The unprotected set comes from an already resolved promise, so its result is read
      // directly; unprotected entries get no task data.
      if (CollectionUtils.isNotEmpty(unprotectedMorefsResult.getResult())) {
         List<VmProtectionInfo> unprotectedData =
                  createUnprotectedVmProtectionInfo(data, unprotectedMorefsResult.getResult(), null, missingMappings);
         result.addAll(unprotectedData);
      }

      return PartialResult.newPartialResult(
            new Result(result),
            ExceptionUtil.combine(errors.toArray(new Exception[errors.size()])));
   }

   /**
    * Replication groups exist only for vVol VM details; any other provider type, or missing source
    * info, yields null.
    */
   private ReplicationGroupInfo[] getReplicationGroups(ReplicationProviderVmDetails providerVmDetails) {
      if (!(providerVmDetails instanceof VmDetails)) {
         return null;
      }
      VmDetails vmDetails = (VmDetails) providerVmDetails;
      return vmDetails.sourceVmInfo != null
            ? vmDetails.sourceVmInfo.replicationGroups
            : null;
   }

   /**
    * Looks up an unprotected VM in vVol group details by moref equality and returns its
    * replication groups; any other provider type, a null moref or an unlisted VM yields null.
    */
   private ReplicationGroupInfo[] getReplicationGroups(ManagedObjectReference vmRef,
                                                       ReplicationProviderGroupDetails groupProviderDetails) {
      if (vmRef == null || !(groupProviderDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails)) {
         return null;
      }
      com.vmware.vim.binding.dr.vvolProvider.GroupDetails groupDetails =
            (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) groupProviderDetails;
      if (ArrayUtils.isEmpty(groupDetails.unprotectedVms)) {
         return null;
      }
      return Arrays.stream(groupDetails.unprotectedVms)
            .filter(vmInfo -> vmInfo.key.equals(vmRef))
            .findFirst()
            .map(VmInfo::getReplicationGroups)
            .orElse(null);
   }

   // Strategy

   private interface Strategy {
      /**
       * Each strategy decides which protected items enter the result, which unprotected VMs do,
       * and what the server query requests.
       */
      public VmProtectionData[] getProtectedVmItems(GroupProtectionData data);
      public Set<ManagedObjectReference> getUnprotectedVms(GroupProtectionData data,
                                                           Set<ManagedObjectReference> filterUnprotectedVms);
      public QueryProtectionDataSpec createProtectionDataSpec(ManagedObjectReference[] pvmMorefs);
   }

   /**
    * Returns protected and unprotected VMs; the server query always covers all protected VMs.
    */
   private static class AllVmsStrategy implements Strategy {

      @Override
      public VmProtectionData[] getProtectedVmItems(GroupProtectionData data) {
         // A null or empty array from the server becomes an empty array, so callers can iterate
         // without a null check.
         if (ArrayUtils.isNotEmpty(data.protectedVmData)) {
            return data.protectedVmData;
         }
         return new VmProtectionData[0];
      }

      @Override
      public Set<ManagedObjectReference> getUnprotectedVms(GroupProtectionData data,
                                                           Set<ManagedObjectReference> filterUnprotectedVms) {
         Set<ManagedObjectReference> unprotectedVms = VmProtectionInfoFactory.getUnprotectedVms(data);
         if (filterUnprotectedVms != null) {
            // retainAll changes the set in place, so the set returned by getUnprotectedVms must be
            // modifiable.
            unprotectedVms.retainAll(filterUnprotectedVms);
         }
         return unprotectedVms;
      }

      @Override
      public QueryProtectionDataSpec createProtectionDataSpec(ManagedObjectReference[] pvmMorefs) {
         return createProtectionDataSpecForAllVms();
      }
   }

   /**
    * Returns protected VMs only, optionally limited to specific morefs in the query.
    */
   private static class ProtectedVmsStrategy implements Strategy {

      @Override
      public VmProtectionData[] getProtectedVmItems(GroupProtectionData data) {
         if (ArrayUtils.isNotEmpty(data.protectedVmData)) {
            return data.protectedVmData;
         }
         return new VmProtectionData[0];
      }

      @Override
      public Set<ManagedObjectReference> getUnprotectedVms(GroupProtectionData data,
                                                           Set<ManagedObjectReference> filterUnprotectedVms) {
         return Collections.emptySet();
      }

      /**
       * An empty or null array means every protected VM; otherwise only the given morefs are
       * requested, and any null element makes Validate throw.
       */
      @Override
      public QueryProtectionDataSpec createProtectionDataSpec(ManagedObjectReference[] pvmMorefs) {
         QueryProtectionDataSpec spec = new QueryProtectionDataSpec();
         if (ArrayUtils.isEmpty(pvmMorefs)) {
            spec.allProtectedVms = true;
         } else {
            Validate.noNullElements(pvmMorefs, "Null item found in protected VM Morefs.");
            spec.protectedVms = pvmMorefs;
         }
         return spec;
      }
   }

   /**
    * Returns unprotected VMs only, but still queries all protected VMs, because the unprotected
    * set is computed from the protected VM refs in the query result.
    */
   private static class UnprotectedVmStrategy implements Strategy {

      @Override
      public VmProtectionData[] getProtectedVmItems(GroupProtectionData data) {
         return new VmProtectionData[0];
      }

      @Override
      public Set<ManagedObjectReference> getUnprotectedVms(GroupProtectionData data,
                                                           Set<ManagedObjectReference> filterUnprotectedVms) {
         Set<ManagedObjectReference> unprotectedVms = VmProtectionInfoFactory.getUnprotectedVms(data);
         if (filterUnprotectedVms != null) {
            unprotectedVms.retainAll(filterUnprotectedVms);
         }
         return unprotectedVms;
      }

      @Override
      public QueryProtectionDataSpec createProtectionDataSpec(ManagedObjectReference[] pvmMorefs) {
         return createProtectionDataSpecForAllVms();
      }
   }

   /**
    * Spec asking for every protected VM of the group; used wherever the unprotected set is needed.
    */
   private static QueryProtectionDataSpec createProtectionDataSpecForAllVms() {
      QueryProtectionDataSpec spec = new QueryProtectionDataSpec();
      spec.allProtectedVms = true;
      return spec;
   }

   /**
    * Collects the VM refs of the protected items from their vmInfo; a null or empty item array
    * gives an immutable empty set.
    */
   private static Set<ManagedObjectReference> getProtectedVmRefs(GroupProtectionData data) {
      Validate.notNull(data);

      if (ArrayUtils.isEmpty(data.protectedVmData)) {
         return Collections.emptySet();
      }

      Set<ManagedObjectReference> protectedVms = new HashSet<>();
      for (VmProtectionData pvmData : data.protectedVmData) {
         ProtectedVm.VmInfo info = pvmData.vmInfo;
         protectedVms.add(info.vm);
      }
      return protectedVms;
   }

   /**
    * Passes the group provider details and the protected VM refs to GroupVmsRetriever to get the
    * unprotected VMs.
    */
   private static Set<ManagedObjectReference> getUnprotectedVms(GroupProtectionData data) {
      Set<ManagedObjectReference> protectedVms = getProtectedVmRefs(data);

      ReplicationProviderGroupDetails providerDetails = data.providerDetails;
      State state = data.state;
      // As in createUnprotectedVmProtectionInfo, the details come from whichever group sits on the
      // protected site: the local one there, otherwise the peer's.
      if (!ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         providerDetails = data.peer.providerDetails;
      }

      GroupVmsRetriever groupVmsRetriever = new GroupVmsRetriever();
      return groupVmsRetriever.getUnprotectedVms(providerDetails, protectedVms);
   }
}
