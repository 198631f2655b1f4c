/*
 * Works out one status value per storage profile protection group and gathers any errors met along
 * the way. getSpGroupsStatus fetches state and protection info for the groups and their peers in
 * one property-collector query. It then runs getSppgGroupResultError once per returned moRef and
 * folds all outcomes into a single GroupToStatusWithErrors through combineSppgGroupResults. A
 * group that is not Ready keeps the status taken from its states. A Ready group starts as OK and
 * becomes NotConfigured on any VM, storage profile or consistency group error, or on piggyback
 * VMs. It becomes Unknown when the piggyback VM lookup reports an error.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.util.GroupStatusUtil;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.util.data.GroupStatusResultError;
import com.vmware.srm.client.groups.util.data.PiggybackVmResultError;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides information about status for storage profile protection groups.
 * Status computation uses information that can be retrieved via
 * {@link StorageProfileProtectionGroup ProtectionGroup}.
 * For ready groups, status can be OK, Unknown or NotConfigured (in increasing order of priority).
 */
public class SppgsStatusProvider {

   private static final Logger LOGGER = LoggerFactory.getLogger(SppgsStatusProvider.class);

   /**
    * Both the group's own properties and its peer's are requested, plus the peer group moRef.
    * getSppgGroupResultError reads exactly these names from the PcResult, so any property it reads
    * must stay listed here.
    */
   private static final String[] SP_GROUP_PROPERTIES = new String[] {
      "state",
      "protectionInfo",
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.STATE,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP
   };

   /**
    * Entry point to retrieve error status for sppgs {@link ServersView server} view.
    * @param spGroups - target sppgs groups moRefs
    * @param serversView - server view to perform PC queries
    * @return promise for the getting groups errors that may occur.
    */
   public static Promise<GroupStatusProvider.GroupToStatusWithErrors> getSpGroupsStatus(
      List<ManagedObjectReference> spGroups,
      ServersView serversView) {

      // With no groups there is nothing to query, so an already resolved result with two empty
      // lists is returned.
      if (spGroups.isEmpty()) {
         return Promises.resolve(
            new GroupStatusProvider.GroupToStatusWithErrors(
               Collections.emptyList(), Collections.emptyList()));
      } else {
         // The HashSet drops duplicate moRefs before the query, so each group is processed at most
         // once.
         return PCUtil.retrieveProperties(serversView, new HashSet<>(spGroups),
            SP_GROUP_PROPERTIES)
            .thenCompose(pcResult -> handleSpGroupPcResult(pcResult, serversView));
      }
   }

   private static Promise<GroupStatusProvider.GroupToStatusWithErrors> handleSpGroupPcResult(
      PcResult pcResult, ServersView serversView) {

      // The array is sized from the moRefs in the PcResult, not from the caller's list.
      // materialize turns each outcome into a PromiseResult, so one failing group reaches the fold
      // as an unsuccessful result instead of failing the whole reduction.
      Promise<PromiseResult<GroupStatusProvider.MorefToGroupStatusResultError>>[]
         sppgGroupResults = new Promise[pcResult.getMoRefs().size()];
      int i = 0;
      for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
         sppgGroupResults[i++] =
            getSppgGroupResultError(
               serversView, moRef, pcResult)
               .materialize();
      }
      // The identity holds mutable ArrayLists because combineSppgGroupResults adds to them in
      // place and returns the same object.
      GroupStatusProvider.GroupToStatusWithErrors identities =
         new GroupStatusProvider.GroupToStatusWithErrors(
            new ArrayList<>(), new ArrayList<>());

      return Streams.from(sppgGroupResults)
         .reduce(identities, SppgsStatusProvider::combineSppgGroupResults);
   }

   /**
    * A failed group contributes only its exception and gets no status entry. A successful group
    * always adds a status entry, and also adds an exception when its result carries one. For
    * example, a piggyback lookup error yields status Unknown plus that error.
    */
   private static GroupStatusProvider.GroupToStatusWithErrors combineSppgGroupResults(
      GroupStatusProvider.GroupToStatusWithErrors identities,
      PromiseResult<GroupStatusProvider.MorefToGroupStatusResultError> pr) {

      if (!pr.isSuccessful()) {
         identities.getExceptions().add(pr.getError());
         return identities;
      }
      GroupStatusProvider.MorefToGroupStatusResultError resultError = pr.getResult();
      GroupStatusProvider.GroupToStatus g2s =
         new GroupStatusProvider.GroupToStatus(
            resultError.getMoref(),
            resultError.getResultError().getResult());
      identities.getGroupToStatuses().add(g2s);
      Exception nestedErr = resultError.getResultError().getError();
      if (nestedErr != null) {
         identities.getExceptions().add(nestedErr);
      }
      return identities;
   }

   /**
    * Every early exit resolves at once. Only a Ready group without configuration errors waits on a
    * second, asynchronous piggyback VM lookup.
    */
   private static Promise<GroupStatusProvider.MorefToGroupStatusResultError> getSppgGroupResultError(
      ServersView serversView,
      ManagedObjectReference moRef,
      PcResult pcResult) {

      LOGGER.trace("Processing results for [{}].", moRef.getValue());

      ProtectionGroup.State state = pcResult.getProperty(moRef, "state");
      ProtectionGroup.State peerState = pcResult.getProperty(moRef,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.STATE);
      LOGGER.trace("State: {}. PeerState: {}.", state, peerState);

      // Any status other than Ready is final here, and protection info is never inspected for such
      // groups.
      GroupStatus groupStatus = GroupStatusUtil.extractStatusByStates(state, peerState);
      if (groupStatus != GroupStatus.Ready) {
         LOGGER.trace("Status: {}.", groupStatus);
         return Promises.resolve(
            new GroupStatusProvider.MorefToGroupStatusResultError(moRef, new GroupStatusResultError(
               groupStatus, null)));
      }

      // OK is the starting point for a Ready group. The checks below may only raise it to
      // NotConfigured or Unknown.
      groupStatus = GroupStatus.OK;

      StorageProfileProtectionGroup.ProtectionInfo protectionInfo;
      ManagedObjectReference protectionSppgMoRef;

      // In the protected-site state the group's own protection info and moRef are used. Otherwise
      // the peer's protection info and the peer group moRef are used, so the piggyback lookup
      // below targets the peer group.
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         protectionInfo = pcResult.getProperty(moRef, "protectionInfo");
         protectionSppgMoRef = moRef;
      } else {
         protectionInfo = pcResult.getProperty(moRef,
            STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO);
         protectionSppgMoRef = pcResult.getProperty(moRef,
            STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP);
      }

      // The || short-circuits, so later checks are skipped once one finds an error. A group with
      // configuration errors is reported NotConfigured without any piggyback VM query.
      if (hasSppgVmErrors(protectionInfo)
         || hasSppgStorageProfileErrors(protectionInfo)
         || hasSppgConsistencyGroupErrors(protectionInfo)) {
         groupStatus = GroupStatus.NotConfigured;
         LOGGER.trace("Status: {}.", groupStatus);
         return Promises.resolve(
            new GroupStatusProvider.MorefToGroupStatusResultError(moRef, new GroupStatusResultError(
               groupStatus, null)));

      } else {

         Promise<PiggybackVmResultError> piggybackVmPResultErrorPromise =
            VmUtil.getPiggybackVmsWithErrors(serversView, protectionSppgMoRef);

         // The lambda needs an effectively final copy of the status.
         GroupStatus finalGroupStatus = groupStatus;
         return piggybackVmPResultErrorPromise.thenApply(piggybackVmResultError -> {
            GroupStatus resultGroupStatus = finalGroupStatus;

            // The order matters: the piggyback VM check runs after the error check and overwrites
            // it. If the lookup reports an error and also returns one VM, the status is
            // NotConfigured and the error is still passed on.
            if (piggybackVmResultError.getError() != null) {
               resultGroupStatus = GroupStatus.Unknown;
            }
            if (ArrayUtils.isNotEmpty(piggybackVmResultError.getResult())) {
               resultGroupStatus = GroupStatus.NotConfigured;
            }

            LOGGER.trace("Status: {}.", resultGroupStatus);
            return new GroupStatusProvider.MorefToGroupStatusResultError(moRef,
               new GroupStatusResultError(resultGroupStatus, piggybackVmResultError.getError()));
         });
      }
   }

   /**
    * Check has Vm level error.
    */
   private static boolean hasSppgVmErrors(StorageProfileProtectionGroup.ProtectionInfo protectionInfo) {

      // Returns true at the first VM whose error array is non-empty. A null or empty VM info array
      // yields false.
      boolean hasErrors = false;
      StorageProfileProtectionGroup.VmInfo[] vmInfos = protectionInfo.getVmProtectionInfo();
      if (ArrayUtils.isNotEmpty(vmInfos)) {
         for (StorageProfileProtectionGroup.VmInfo vmInfo : vmInfos) {
            if (ArrayUtils.isNotEmpty(vmInfo.error)) {
               LOGGER.trace("Error found for VM: {}", vmInfo.key);
               hasErrors = true;
               break;
            }
         }
      }

      LOGGER.trace("Has VM configuration issues: {}", hasErrors);

      return hasErrors;
   }

   /**
    * Check has Storage Profile level error.
    */
   private static boolean hasSppgStorageProfileErrors(
      StorageProfileProtectionGroup.ProtectionInfo protectionInfo) {

      // Same scan as the VM check, over the storage profile entries: stops at the first entry with
      // errors and returns false for a null or empty array.
      boolean hasErrors = false;
      StorageProfileProtectionGroup.StorageProfileInfo[] spInfos =
         protectionInfo.getStorageProfileProtectionInfo();
      if (ArrayUtils.isNotEmpty(spInfos)) {
         for (StorageProfileProtectionGroup.StorageProfileInfo spInfo : spInfos) {
            if (ArrayUtils.isNotEmpty(spInfo.error)) {
               LOGGER.trace("Error found for Storage Profile: {}", spInfo.key);
               hasErrors = true;
               break;
            }
         }
      }

      LOGGER.trace("Has storage profile configuration issues: {}", hasErrors);

      return hasErrors;
   }

   /**
    * Check has Consistency Group level error.
    */
   private static boolean hasSppgConsistencyGroupErrors(
      StorageProfileProtectionGroup.ProtectionInfo protectionInfo) {

      // Same scan over consistency group entries. This is the last of the three checks, so it runs
      // only when the first two found nothing.
      boolean hasErrors = false;
      StorageProfileProtectionGroup.ConsistencyGroupInfo[] cgInfos =
         protectionInfo.getConsistencyGroupProtectionInfo();
      if (ArrayUtils.isNotEmpty(cgInfos)) {
         for (StorageProfileProtectionGroup.ConsistencyGroupInfo cgInfo : cgInfos) {
            if (ArrayUtils.isNotEmpty(cgInfo.error)) {
               LOGGER.trace("Error found for Consistency Group: {}", cgInfo.key);
               hasErrors = true;
               break;
            }
         }
      }

      LOGGER.trace("Has consistency group configuration issues: {}", hasErrors);

      return hasErrors;
   }

}
