package com.vmware.srm.client.groups.util;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.EnumUtils;
import com.vmware.srm.client.groups.common.VmReplicationStatus;
import com.vmware.srm.client.groups.util.data.CgPiggybackVmResultError;
import com.vmware.srm.client.groups.util.data.PiggybackVmResultError;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.hbrProvider.ReplicationInfo;
import com.vmware.vim.binding.dr.replication.PiggybackVmInfo;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for VM replication status and piggyback VMs.
 *
 */
public class VmUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmUtil.class);

   /**
    * Calculates vm status (no RPO violation/RPO violation) based on the given
    * {@link ReplicationInfo}
    *
    * @param replicationInfo
    *           - the source info
    * @return calculated vm status
    */
   public static VmReplicationStatus calculateVmStatus(ReplicationInfo replicationInfo) {

      // A null info gives Unknown rather than failing.
      if (replicationInfo == null) {
         return VmReplicationStatus.Unknown;
      }

      // An unparsable status string becomes Group.Status.unknown, which maps to Unknown below.
      Group.Status status = parseStatus(replicationInfo.replicationStatus);
      // Any positive value counts as a violation. For example, currentRpoViolation 0 means none,
      // and 1 means a violation.
      return calculateVmStatus(status, replicationInfo.currentRpoViolation > 0);
   }

   /**
    * Calculates vm status (no RPO violation/RPO violation) based on the given
    * {@link Group.Status}
    *
    * @param status
    *           - Group status
    * @param hasRpoViolation
    *           - indicates a current RPO violation
    * @return calculated vm status
    */
   public static VmReplicationStatus calculateVmStatus(Group.Status status, Boolean hasRpoViolation) {

      // status must not be null, since switching on a null enum throws NullPointerException.
      // hasRpoViolation must not be null for the error, fullSync, notActive, OK and sync cases,
      // where it is unboxed. Only those five statuses have an RPO-violation variant; the others
      // ignore the flag.
      VmReplicationStatus result;
      switch (status) {
         case configuring:
            result = VmReplicationStatus.Configuring;
            break;
         case error:
            result = hasRpoViolation ?
                  VmReplicationStatus.ErrorRpoViolation :
                  VmReplicationStatus.ErrorOccurred;
            break;
         case fullSync:
            result = hasRpoViolation ?
                  VmReplicationStatus.FullSyncRpoViolation :
                  VmReplicationStatus.FullSync;
            break;
         case initialFullSync:
            result = VmReplicationStatus.InitialFullSync;
            break;
         case moving:
            result = VmReplicationStatus.Moving;
            break;
         case notActive:
            result = hasRpoViolation ?
                  VmReplicationStatus.NotActiveRpoViolation :
                  VmReplicationStatus.NotActive;
            break;
         case OK:
            result = hasRpoViolation ?
                  VmReplicationStatus.RpoViolation :
                  VmReplicationStatus.OK;
            break;
         case paused:
            result = VmReplicationStatus.Paused;
            break;
         case sync:
            result = hasRpoViolation ?
                  VmReplicationStatus.SyncRpoViolation :
                  VmReplicationStatus.Sync;
            break;
         case unknown:
            result = VmReplicationStatus.Unknown;
            break;
         case recovered:
            result = VmReplicationStatus.Recovered;
            break;
         case recovering:
            result = VmReplicationStatus.Recovering;
            break;
         default:
            LOGGER.error("Unknown status: {}" + status);
            result = VmReplicationStatus.Unknown;
      }

      return result;
   }

   /**
    * Parses string to {@link Group.Status}
    *
    * @param value
    *           - given value
    * @return Status corresponding to given value, if given value can't be
    *         parsed - {@link Group.Status#unknown}
    */
   public static Group.Status parseStatus(String value) {
      return EnumUtils.tryGet(Group.Status.class, value,
            Group.Status.unknown);
   }

   /**
    * Retrieve all piggyback VMs from cgs. With collecting all piggyback VMs
    * from all cgs errors are also returned.
    *
    * @param view
    *           - ServersView - object representing SRM Servers from the
    *           topology view
    * @param sppgMoRef
    *           - MoRef of {@link StorageProfileProtectionGroup}
    * @return {@link CgPiggybackVmResultError}, which wraps CgPiggybackInfo and
    *         Exception. If CgPiggybackInfo is null → something goes wrong, check
    *         the Exception. If Exception is null → everything works fine.
    */
   public static Promise<CgPiggybackVmResultError> getAllCgPiggybackInfos(ServersView view,
                                                                          ManagedObjectReference sppgMoRef) {
      Promise<SrmServer> srmServerPromise = view.getServerBy(sppgMoRef.getServerGuid());

      // materialize turns a failed server lookup into a result value. The failure is then handed
      // back as a resolved CgPiggybackVmResultError with null infos and the error, instead of
      // failing the returned promise.
      return srmServerPromise.materialize()
         .thenCompose(srmResult -> {
            if (!srmResult.isSuccessful()) {
               LOGGER.warn("Cannot get SRM server on query piggybackVms", srmResult.getError());
               return Promises.resolve(new CgPiggybackVmResultError(null, srmResult.getError()));
            }
            SrmServer srm = srmResult.getResult();
            Promise<Server.Status> statusPromise = srm.getStatus();

            // Same pattern for the status lookup: a failure becomes an error result, not a failed
            // promise.
            return statusPromise.materialize()
               .thenCompose(statusResult -> {
                  if (!statusResult.isSuccessful()) {
                     LOGGER.warn("Cannot get SRM server status on query piggybackVms", statusResult.getError());
                     return Promises.resolve(new CgPiggybackVmResultError(null, statusResult.getError()));
                  }

                  return queryPiggybackVms(sppgMoRef, srm, statusResult.getResult());
               });
         });
   }

   private static Promise<? extends CgPiggybackVmResultError> queryPiggybackVms(ManagedObjectReference sppgMoRef,
         SrmServer srm, Server.Status status) {
      // Any status other than ok is reported as a no-connection error for the server URL, and the
      // server is not queried.
      if (status != Server.Status.ok) {
         LOGGER.warn("SRM server '{}' status is {}", srm.guid(), status.toString());
         return Promises.resolve(new CgPiggybackVmResultError(null, ExceptionUtil.getNoConnectionError(srm.url())));
      }

      LOGGER.trace("Retrieving piggybackVms with queryPiggybackVms()");
      SrmService srmService = srm.service();
      StorageProfileProtectionGroup sppg = (StorageProfileProtectionGroup) srmService.createStub(sppgMoRef);

      // The stub delivers its result through this FuturePromise, passed to the call as its
      // callback. materialize then converts a failed call into an error result.
      FuturePromise<StorageProfileProtectionGroup.CgPiggybackInfo[]> cgPiggybackInfosPromise = new FuturePromise<>();
      sppg.queryPiggybackVms(cgPiggybackInfosPromise);
      return cgPiggybackInfosPromise.materialize()
         .thenApply(promiseResult -> {
            if (promiseResult.isSuccessful()) {
               return new CgPiggybackVmResultError(promiseResult.getResult(), null);
            } else {
               LOGGER.warn("An error occurred on query piggybackVms", promiseResult.getError());
               return new CgPiggybackVmResultError(null, promiseResult.getError());
            }
         });
   }

   /**
    * Gets only non-piggyback VMs from given VMs based on given
    * {@link StorageProfileProtectionGroup.CgPiggybackInfo}
    *
    * @param allprotectedVms
    *           - all protected VMs
    * @param cgInfos
    *           - piggyback info
    * @param filteredVms
    *           - collects the piggyback VMs found, keyed by MoRef (can be
    *           null)
    * @return the VMs that are not piggyback ones or null if all VMs are
    *         piggyback
    */
   public static StorageProfileProtectionGroup.VmInfo[] filterPiggybackVms(StorageProfileProtectionGroup.VmInfo[] allprotectedVms,
         StorageProfileProtectionGroup.CgPiggybackInfo[] cgInfos,
         Map<ManagedObjectReference, StorageProfileProtectionGroup.VmInfo> filteredVms) {

      // Per-CG errors collected by getAllPiggybackVmsFromCgInfo are dropped here. Only the
      // piggyback VMs are used for filtering.
      PiggybackVmResultError piggybackVmInfos = getAllPiggybackVmsFromCgInfo(cgInfos);
      return filterPiggybackVms(allprotectedVms, piggybackVmInfos.getResult(), filteredVms);
   }

   /**
    * Gets only non-piggyback VMs from given VMs based on given
    * {@link PiggybackVmInfo}
    *
    * @param allProtectedVms
    *           - all protected VMs
    * @param piggybackInfos
    *           - piggyback VMs
    * @param filteredVms
    *           - collects the piggyback VMs found, keyed by MoRef (can be
    *           null)
    * @return the VMs that are not piggyback ones or null if all VMs are
    *         piggyback
    */
   public static StorageProfileProtectionGroup.VmInfo[] filterPiggybackVms(StorageProfileProtectionGroup.VmInfo[] allProtectedVms,
                                             PiggybackVmInfo[] piggybackInfos,
                                             Map<ManagedObjectReference, StorageProfileProtectionGroup.VmInfo> filteredVms) {

      // With no piggyback info nothing can be filtered, so the input array is returned as is,
      // including null.
      if (ArrayUtils.isEmpty(piggybackInfos) || ArrayUtils.isEmpty(allProtectedVms)) {
         LOGGER.trace("Either piggyback or protected VMs are not set.");
         return allProtectedVms; // no piggyback information result → protected
                                 // VMs are used instead
      }

      // index points at the last kept VM, so index + 1 is the number of VMs kept.
      int index = -1; // no VMs are left in the protected VMs array
      for (StorageProfileProtectionGroup.VmInfo vmInfo : allProtectedVms) {
         boolean found = false;
         for (PiggybackVmInfo piggybackVmInfo : piggybackInfos) {
            // Each protected VM is compared against every piggyback entry. The cost is the
            // protected count times the piggyback count.
            if (ManagedObjectUtil.areEqual(piggybackVmInfo.vmRef, vmInfo.vcMoRef)) {
               LOGGER.trace("VM with moRef: [{}] found as piggyback.", vmInfo.vcMoRef);
               // The map is filled only when given. An entry with an equal MoRef key overwrites
               // the earlier one.
               if (filteredVms != null) {
                  filteredVms.put(vmInfo.vcMoRef, vmInfo);
               }
               found = true;
               break;
            }
         }

         // The input array is modified in place, with kept VMs moved to its front. A write never
         // passes the read position, because index is at most the current element's position.
         if (!found) {
            // Reuse the protected VMs array for storing the not piggybacked
            // VMs, compacting them at its beginning
            allProtectedVms[++index] = vmInfo;
         }
      }

      // Example: 5 protected VMs of which 2 are piggyback leave index 2, and a copy of the first 3
      // entries is returned. If all 5 are piggyback, index stays -1 and null is returned. If none
      // are, index is 4 and the input array itself is returned.
      if (index == -1) {
         LOGGER.trace("All of the protected VMs are piggyback.");
         return null;
      } else if (index == (allProtectedVms.length - 1)) {
         LOGGER.trace("None of the protected VMs are piggyback.");
         return allProtectedVms;
      } else {
         LOGGER.trace("Total Protected VMs count: {}. Total Piggyback VMs count: {}. Total Filtered VMs count: {}.",
               allProtectedVms.length, piggybackInfos.length, index);
         return Arrays.copyOf(allProtectedVms, index + 1); // return trimmed array containing all not piggybacked Vms
      }
   }

   /**
    * Gets all piggyback VMs from given
    * {@link StorageProfileProtectionGroup.CgPiggybackInfo} and collects the
    * errors of the consistency groups, if any. Empty infos are skipped.
    *
    * @param cgPiggyBackInfos
    *           array of {@link StorageProfileProtectionGroup.CgPiggybackInfo}
    * @return piggyback VMs
    */
   public static PiggybackVmResultError getAllPiggybackVmsFromCgInfo(StorageProfileProtectionGroup.CgPiggybackInfo[] cgPiggyBackInfos) {
      // Null or empty input gives a result whose VMs and error are both null.
      if (ArrayUtils.isEmpty(cgPiggyBackInfos)) {
         return new PiggybackVmResultError(null, null);
      }

      List<PiggybackVmInfo> piggybackInfos = new ArrayList<>();
      List<Exception> errors = new ArrayList<>();
      for (StorageProfileProtectionGroup.CgPiggybackInfo cgPiggyBackInfo : cgPiggyBackInfos) {
         // A CG that reports an error contributes only its error. Any piggyback VMs it also lists
         // are not collected.
         if (cgPiggyBackInfo.error != null) {
            LOGGER.trace("CG with id [{}] has an error: {}.", cgPiggyBackInfo.cgId, cgPiggyBackInfo.error);
            errors.add(cgPiggyBackInfo.error);
         } else if (ArrayUtils.isNotEmpty(cgPiggyBackInfo.piggybackVms)) {
            piggybackInfos.addAll(Arrays.asList(cgPiggyBackInfo.piggybackVms));
            LOGGER.trace("{} PiggybackVmInfo found, for CG with id {}.",
                  cgPiggyBackInfo.piggybackVms.length, cgPiggyBackInfo.cgId);
         } else {
            LOGGER.trace("Skipping cgPiggyBackInfo with cgId {}.", cgPiggyBackInfo.cgId);
         }
      }

      // VMs keep the order of the CGs and of each CG's list. Past the empty check an array is
      // always returned, possibly empty, and all CG errors are passed to one combine call.
      return new PiggybackVmResultError(piggybackInfos.toArray(new PiggybackVmInfo[piggybackInfos.size()]),
            ExceptionUtil.combine(errors.toArray(new Exception[errors.size()])));
   }

   /**
    * Resolves with the piggyback VMs of all CGs of the group and one error. That error combines
    * the retrieval failure, if any, with the per-CG errors.
    */
   public static Promise<PiggybackVmResultError> getPiggybackVmsWithErrors(ServersView view,
         ManagedObjectReference sppgMoRef) {
      Promise<CgPiggybackVmResultError> cgPiggybackInfoPartialResultPromise = getAllCgPiggybackInfos(view, sppgMoRef);
      return cgPiggybackInfoPartialResultPromise.thenApply(VmUtil::getPiggybackVmResultError);
   }

   private static PiggybackVmResultError getPiggybackVmResultError(CgPiggybackVmResultError cgPiggybackInfoPartialResult) {
      // When retrieval failed, infos is null, so this yields null VMs and a null error. Only the
      // retrieval error is then left to combine.
      PiggybackVmResultError piggybackVmInfos = getAllPiggybackVmsFromCgInfo(cgPiggybackInfoPartialResult.getInfos());

      return new PiggybackVmResultError(piggybackVmInfos.getResult(),
            ExceptionUtil.combine(new Exception[] { cgPiggybackInfoPartialResult.getError(),
                  piggybackVmInfos.getError() }));
   }

   /**
    * Retrieves localized eligibleText(i.e. vMotionEligible, vMotionNotEligible)
    * from replicationProviderDetails
    *
    * @param vmProviderDetails
    *           the true source of info
    * @return localized vmotionEligible text
    */
   public static String getLocalizedVmVmotionEligibleText(StorageProfileProtectionGroup.ReplicationProviderVmDetails vmProviderDetails) {
      // Not-available is the default for null details or an unset migrationSupported. Only an
      // explicit true or false selects the eligible or not-eligible text.
      String result = GroupL10N.localize("sppg.vm.vMotionNotAvailable");
      if (vmProviderDetails != null && vmProviderDetails.migrationSupported != null) {
         result = vmProviderDetails.migrationSupported ?
               GroupL10N.localize("sppg.vm.vMotionEligible") :
               GroupL10N.localize("sppg.vm.vMotionNotEligible");
      }

      return result;
   }
}
