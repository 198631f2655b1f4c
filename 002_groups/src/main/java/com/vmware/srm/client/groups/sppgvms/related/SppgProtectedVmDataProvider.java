/*
 * Builds the VM rows shown for a storage profile protection group. createResult fetches the
 * group's own and peer properties in one retrieval and uses the group state to choose which side
 * supplies the VM, storage profile and consistency group data. It then resolves the recovery SRM
 * server's status and, when a protected-site group is known, the consistency groups' piggyback
 * VMs. createPartialResult turns the filtered protected VMs into rows marked skipped or not,
 * appends one row per piggyback VM, and returns the rows together with the lookup and per
 * consistency group errors in a CompositeException.
 */
package com.vmware.srm.client.groups.sppgvms.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.sppgvms.data.SppgPiggybackVmProtectionInfo;
import com.vmware.srm.client.groups.sppgvms.data.SppgProtectedVmProtectionInfo;
import com.vmware.srm.client.groups.sppgvms.data.SppgVmProtectionInfo;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.StorageProfileUtils;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.util.data.CgPiggybackVmResultError;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.CompositeException;
import com.vmware.srm.client.infrastructure.exceptions.PartialResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.PiggybackVmInfo;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.ProtectionGroup.State;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup.CgPiggybackInfo;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup.ConsistencyGroupInfo;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup.StorageProfileInfo;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup.VmInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SppgProtectedVmDataProvider {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(SppgProtectedVmDataProvider.class);

   /**
    * Property paths fetched in a single retrieval: the local group's state and protection info,
    * then the same set read through the peer. Both sets are requested because createResult only
    * decides at run time which side supplies the VMs and which supplies the skip lists.
    */
   private static String[] SPPG_PROPERTIES = {
      "state",

      // VMs
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO,

      // Storage Profile
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,

      // ConsistencyGroup
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,

      // List of skipped VMs
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VMS_TO_SKIP,

      // List of skipped CGs
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CGS_TO_SKIP,

     // Peer group information
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.STATE,

      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VMS_TO_SKIP,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CGS_TO_SKIP
   };

   /**
    * Shared by the property retrieval, the SRM server lookup and the piggyback VM query, so all
    * three run against the same topology view.
    */
   private final SrmServersView _view;

   /**
    * @param view
    *           SRM Topology view
    */
   public SppgProtectedVmDataProvider(SrmServersView view) {
      _view = view;
   }

   /**
    * Produces every VM row for the group together with the errors collected while building them. A
    * failed lookup of the recovery SRM server does not fail the promise: it is logged and its
    * status is treated as unknown.
    */
   public Promise<PartialResult<List<SppgVmProtectionInfo>, CompositeException>>
         createResult(MoRefData groupRef) {

      Promise<PcResult> vmResultPromise =
            PCUtil.retrieveProperties(_view, groupRef, SPPG_PROPERTIES);

      return vmResultPromise.thenCompose(vmResult -> {
         State state =
               (State) vmResult.getProperty(groupRef, "state");
         State peerState =
               (State) vmResult.getProperty(groupRef, STORAGE_PROFILE_PROTECTION_GROUP.PEER_.STATE);
         ManagedObjectReference peerGroup =
               (ManagedObjectReference) vmResult.getProperty(groupRef,
                     STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP);

         VmInfo[] vmInfos;
         StorageProfileInfo[] spInfo;
         ConsistencyGroupInfo[] cgInfo;

         String[] vmsToSkip;
         String[] cgsToSkip;

         State recoveryGroupState;
         ManagedObjectReference recoverySiteGroup = null;

         // Protected Site VM's and PiggyBack VM's will be displayed for SPPGs
         ManagedObjectReference pgMoRefFromProtectionSite;

         // On the protected site, VMs, profiles and consistency groups come from this group's own
         // protection info, the skip lists from the peer, and the peer is the recovery-site group.
         // Otherwise the roles swap and this group is the recovery-site group. In both branches
         // the skip lists and the recovery state come from the recovery side.
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            vmInfos =
                  (VmInfo[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO);
            spInfo =
                  (StorageProfileInfo[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO);
            cgInfo =
                  (ConsistencyGroupInfo[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO);
            pgMoRefFromProtectionSite = groupRef;
            vmsToSkip =
                  (String[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VMS_TO_SKIP);
            cgsToSkip =
                  (String[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CGS_TO_SKIP);
            recoveryGroupState = peerState;
            recoverySiteGroup = peerGroup;
         } else {
            vmInfos =
                  (VmInfo[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO);
            spInfo =
                  (StorageProfileInfo[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO);
            cgInfo =
                  (ConsistencyGroupInfo[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO);
            // peerGroup may be null here, which leaves pgMoRefFromProtectionSite null.
            pgMoRefFromProtectionSite = peerGroup;
            vmsToSkip =
                  (String[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VMS_TO_SKIP);
            cgsToSkip =
                  (String[]) vmResult.getProperty(groupRef,
                        STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CGS_TO_SKIP);
            recoveryGroupState = state;
            recoverySiteGroup = groupRef;
         }

         // The recovery SRM server's guid selects whose connection status gates the recovery
         // checkboxes.
         // Without a recovery-site group the status is treated as unknown.
         String recoverySrmGuid =
               recoverySiteGroup != null ? recoverySiteGroup.getServerGuid() : null;

         // Get Recovery Srm Status:
         // Enable changing recovery checkboxes if recovery Srm is connected and
         // state is partiallyRecovered !
         return (recoverySiteGroup == null
                  ? Promises.resolve(Server.Status.unknown)
                  : TopologyUtil
                  .getSrmServer(_view, recoverySrmGuid, false)
                  .materialize()
                  .thenCompose(srmServerPromiseResult -> {
                     // materialize turns the lookup outcome into a value, so a missing or
                     // unreachable server is handled here instead of failing the whole chain.
                     if (srmServerPromiseResult.isSuccessful()) {
                        return srmServerPromiseResult.getResult().getStatus();
                     }
                     // With one placeholder and two arguments, SLF4J logs the trailing argument as
                     // a stack trace when it is a Throwable.
                     LOGGER.warn(
                           "Could not get SRM server with guid '{}'.",
                           recoverySrmGuid,
                              srmServerPromiseResult.getError());
                     return Promises.resolve(Server.Status.unknown);
                  }))
                  .thenCompose(
                        recoverySrmStatus -> {
                           LOGGER.trace("Recovery Srm status: {}.", recoverySrmStatus);

                           boolean changeRecoveryAvailable;
                           // Recovery changes are offered only when the recovery server reports ok
                           // and the recovery-site group is partiallyRecovered. For example,
                           // status ok with any other state gives false, and so does status
                           // unknown with partiallyRecovered.
                           if (Server.Status.ok == recoverySrmStatus) {
                              changeRecoveryAvailable =
                                    ProtectionGroup.State.partiallyRecovered.equals(recoveryGroupState);
                           } else {
                              changeRecoveryAvailable = false;
                           }

                           // Without a protected-site group no piggyback query is made. Instead, a
                           // CgPiggybackVmResultError with neither infos nor error is passed,
                           // which yields no piggyback rows and no lookup error.
                           if (pgMoRefFromProtectionSite != null) {

                              Promise<CgPiggybackVmResultError> cgInfosPartialResultPromise =
                                    VmUtil.getAllCgPiggybackInfos(_view, pgMoRefFromProtectionSite);

                              return cgInfosPartialResultPromise
                                       .thenApply(cgInfos -> createPartialResult(vmInfos, spInfo,
                                             cgInfo, vmsToSkip, cgsToSkip, cgInfos, changeRecoveryAvailable));

                           } else {

                              return Promises.resolve(createPartialResult(vmInfos, spInfo, cgInfo,
                                    vmsToSkip, cgsToSkip, new CgPiggybackVmResultError(null, null), changeRecoveryAvailable));
                           }

                        });
      });
   }

   /**
    * Filtering runs first. filteredVms starts empty and only filterPiggybackVms can fill it before
    * createPiggybackVmInfo reads it, keyed by VM reference, to recover the protected-side data of
    * piggyback VMs. Rows are ordered with protected VMs first, then piggyback VMs grouped by
    * consistency group.
    */
   private
         PartialResult<List<SppgVmProtectionInfo>, CompositeException> createPartialResult(
               VmInfo[] vmInfos,
               StorageProfileInfo[] spInfo,
               ConsistencyGroupInfo[] cgInfo,
               String[] vmsToSkip,
               String[] cgsToSkip,
               CgPiggybackVmResultError cgInfosPartialResult,
               boolean changeRecoveryAvailable) {

      List<SppgVmProtectionInfo> resultItems = new LinkedList<>();
      Map<ManagedObjectReference, VmInfo> filteredVms = new HashMap<>();
      vmInfos = VmUtil.filterPiggybackVms(vmInfos, cgInfosPartialResult.getInfos(), filteredVms);

      // If filtering yields null, no protected rows are built, but piggyback rows and errors are
      // still gathered below.
      if (vmInfos != null) {
         Set<String> skipVms = new HashSet<>();
         Set<String> skipCgs = new HashSet<>();
         // Either skip list may be null; the set is then left empty and nothing is skipped on that
         // account.
         if (vmsToSkip != null) {
            skipVms.addAll(Arrays.asList(vmsToSkip));
         }
         if (cgsToSkip != null) {
            skipCgs.addAll(Arrays.asList(cgsToSkip));
         }
         for (VmInfo vmInfo : vmInfos) {

            // A VM is skipped when its key is in the VM skip list or its consistency group is in
            // the CG skip list. For example, key "vm-1" is not listed but its group "cg-2" is
            // listed, so the VM counts as skipped. A VM without a consistency group is judged by
            // its key alone.
            boolean skipped =
                  skipVms.contains(vmInfo.key)
                        || (vmInfo.consistencyGroup != null && skipCgs
                           .contains(vmInfo.consistencyGroup));

            resultItems.add(createProtectedVmInfo(vmInfo, spInfo, cgInfo, skipped, changeRecoveryAvailable));
         }
      }

      // Errors are ordered with the piggyback lookup error first, then each consistency group's
      // own error in info order.
      List<Exception> errors = new LinkedList<>();
      if (cgInfosPartialResult.getError() != null) {
         errors.add(cgInfosPartialResult.getError());
      }

      if (ArrayUtils.isNotEmpty(cgInfosPartialResult.getInfos())) {
         LOGGER.trace("QueryPiggybackVms found {} consistency group infos.",
               cgInfosPartialResult.getInfos().length);
         for (CgPiggybackInfo cgPiggybackInfo : cgInfosPartialResult.getInfos()) {
            // A consistency group that reports an error contributes only that error; its piggyback
            // VMs, if any are listed, get no rows.
            if (cgPiggybackInfo.error != null) {
               errors.add(cgPiggybackInfo.error);
               LOGGER.warn("The consistency group info with cgId [{}]  has an error {}.",
                     cgPiggybackInfo.cgId, cgPiggybackInfo.error);
            } else {
               if (ArrayUtils.isNotEmpty(cgPiggybackInfo.piggybackVms)) {
                  for (PiggybackVmInfo pgbvmInfo : cgPiggybackInfo.piggybackVms) {
                     resultItems.add(createPiggybackVmInfo(pgbvmInfo, spInfo, cgInfo,
                           cgPiggybackInfo, filteredVms));
                  }
               } else {
                  LOGGER.trace(
                        "Skipping cgPiggybackInfo with cgId [{}], as it has no errors and no piggybackVms.",
                        cgPiggybackInfo.cgId);
               }
            }
         }
      }

      // A CompositeException is built even when errors is empty, and it then holds zero
      // exceptions.
      return PartialResult.newPartialResult(resultItems,
            new CompositeException(errors.toArray(new Exception[errors.size()])));
   }

   /**
    * Combines the skip flag with the recovery availability into two flags, at most one of which is
    * true. Skipped with changes available gives enableRecovery true and disableRecovery false; not
    * skipped with changes available gives the reverse; without changes available both are false.
    */
   private SppgVmProtectionInfo createProtectedVmInfo(
         VmInfo vmInfo,
         StorageProfileInfo[] spInfos,
         ConsistencyGroupInfo[] cgInfos,
         boolean skip,
         boolean changeRecoveryAvailable) {

      LOGGER.trace("createProtectedVmInfo for '{}'.", vmInfo.name);

      // recovery checkbox editable if VM is skipped and recovery available:
      boolean enableRecovery = skip && changeRecoveryAvailable;

      // allowed to change recovery
      // only if recovery is available:
      boolean disableRecovery = !skip && changeRecoveryAvailable;

      // The storage profile and consistency group ids on the VM are resolved to names by searching
      // the info arrays, while vmotion eligibility text is derived from the provider details.
      return new SppgProtectedVmProtectionInfo(new MoRefData(vmInfo.vcMoRef),
            vmInfo.name, // VM name
            vmInfo.key,   // vmKey
            vmInfo.warning, // warnings
            vmInfo.error, // errors
            StorageProfileUtils.getSpNameFromInfos(vmInfo.storageProfile, spInfos), // storage
                                                                                    // profile
            StorageProfileUtils.getCgNameFromInfos(vmInfo.consistencyGroup, cgInfos), // consistency
                                                                                    // group
            VmUtil.getLocalizedVmVmotionEligibleText(vmInfo.providerDetails),
            skip,
            vmInfo.state,
            enableRecovery,
            disableRecovery);
   }

   /**
    * Every piggyback row carries the localized piggyback error. When the same VM was removed from
    * the protected list by filtering, its storage profile is reused and its own errors are placed
    * before the piggyback error, so a VM with two errors yields a row with three. The consistency
    * group name comes from the piggyback info's cgId, and the vmKey is the reference's value.
    */
   private SppgVmProtectionInfo createPiggybackVmInfo(
         PiggybackVmInfo vmInfo,
         StorageProfileInfo[] spInfos,
         ConsistencyGroupInfo[] cgInfos,
         CgPiggybackInfo cgInfo,
         Map<ManagedObjectReference, VmInfo> filteredVms) {

      LOGGER.trace("createPiggybackVmInfo for '{}'.", vmInfo.name);

      VmInfo protectedVm = filteredVms.get(vmInfo.vmRef);

      // Stays null when the piggyback VM was not among the filtered protected VMs, and is then
      // passed as is to the storage profile name lookup.
      String storageProfileId = null;

      Exception[] piggybackErrors =
            new Exception[] { new Exception(GroupL10N.localize("piggybackError.description")) };
      Exception[] errors;
      if (protectedVm != null) {
         storageProfileId = protectedVm.storageProfile;
         // Commons Lang addAll returns a new array, and a null first array gives a copy of the
         // second, so a protected VM without errors ends up with only the piggyback error.
         errors = (Exception[]) ArrayUtils.addAll(protectedVm.error, piggybackErrors);
      } else {
         errors = piggybackErrors;
      }

      return new SppgPiggybackVmProtectionInfo(new MoRefData(vmInfo.vmRef),
            vmInfo.name, // VM name
            vmInfo.vmRef.getValue(), // vmKey
            errors, // piggyBack error
            StorageProfileUtils.getSpNameFromInfos(storageProfileId, spInfos),   // storage profile
            StorageProfileUtils.getCgNameFromInfos(cgInfo.cgId, cgInfos)); // consistency group
   }
}
