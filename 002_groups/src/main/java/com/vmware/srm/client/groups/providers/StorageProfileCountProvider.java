/*
 * Builds per-group summary counts for storage profile protection groups from an already retrieved
 * PcResult. getPropertySpecs describes the properties that PcResult must hold.
 * getStorageProfileCount starts one piggyback VM lookup per group and waits for all of them. It
 * then builds one Result per successful lookup in constructResult. Counts come from the group's
 * own protection info in the protected-site state, and from the peer's otherwise.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.util.data.PiggybackVmResultError;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores consistency groups count, storage profiles count and VMs count label per
 * storage profile protection group.
 * If the VMs count can't be obtained, the label is set to a localized "not available" text.
 * "errors" holds the failures of retrieving piggyback VMs (otherwise it is an empty list).
 */
public class StorageProfileCountProvider {

   /**
    * Created only for groups whose piggyback lookup promise succeeded. Missing PC counts are
    * stored as 0.
    */
   public static final class Result {

      public ManagedObjectReference moRef;
      public int consistencyGroupsTotal;
      public int storageProfilesTotal;
      public String vmsCountLabel;
   }

   /**
    * Holds the lists exactly as passed in. errors receives only failed lookup promises, not errors
    * reported inside a successful piggyback result.
    */
   public static final class ResultWithError {

      private List<Result> _results;
      private List<Exception> _errors;

      public ResultWithError(List<Result> results, List<Exception> errors) {
         this._results = results;
         this._errors = errors;
      }

      public List<Result> getResults() {
         return this._results;
      }

      public List<Exception> getErrors() {
         return this._errors;
      }
   }

   /**
    * Ties a piggyback lookup result back to the group it was started for, so constructResult can
    * read that group's properties.
    */
   private static final class PiggybackVmResultErrorWithMoref {

      PiggybackVmResultError piggybackVmResultError;
      ManagedObjectReference moref;
   }


   /**
    * constructResult reads every one of these names, own and peer variants alike, from the
    * PcResult. The query that produced it must therefore include them.
    */
   private static final String[] GROUP_PROPERTIES = {
      "state",
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_
         .CONSISTENCY_GROUP_PROTECTION_INFO_LENGTH_PC,
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_
         .STORAGE_PROFILE_PROTECTION_INFO_LENGTH_PC,
      STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_
         .VM_PROTECTION_INFO,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_
         .CONSISTENCY_GROUP_PROTECTION_INFO_LENGTH_PC,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_
         .STORAGE_PROFILE_PROTECTION_INFO_LENGTH_PC,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_
         .VM_PROTECTION_INFO,
      STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP
   };

   private static final Logger LOGGER = LoggerFactory.getLogger(StorageProfileCountProvider.class);

   /**
    * Returns a single spec for the group type with GROUP_PROPERTIES, in a new list on each call.
    */
   public static List<PropertyCollector.PropertySpec> getPropertySpecs() {

      List<PropertyCollector.PropertySpec> result = new ArrayList<>();
      result.add(PCUtil.createPropertySpec("DrReplicationStorageProfileProtectionGroup",
         GROUP_PROPERTIES));

      return result;
   }

   /**
    * Entry point for getting summaryCount of {@link ProtectionGroup
    * ProtectionGroup}-s.
    * @param moRefs  - sppgs MoRefs whose summaryCount is requested
    * @param pcResult - {@link PcResult result} of querying PC for {@link ProtectionGroup
    * ProtectionGroup}-s.
    * @param view - {@link SrmServersView SrmServersView}
    * @return returns promise with {@link ResultWithError}
    */
   public static Promise<ResultWithError> getStorageProfileCount(
      Collection<ManagedObjectReference> moRefs, PcResult pcResult,
      SrmServersView view) {

      return createResults(moRefs, pcResult, view);
   }

   private static Promise<ResultWithError> createResults(
      Collection<ManagedObjectReference> moRefs, final PcResult pcResult,
      SrmServersView view) {

      List<Promise<PiggybackVmResultErrorWithMoref>> piggybackVmInfosPromiseList =
         new ArrayList<>();

      // Each moRef in the collection starts its own asynchronous lookup. No promise is awaited
      // inside the loop.
      for (final ManagedObjectReference moRef : moRefs) {
         LOGGER.trace("Create result for [{}].", moRef);
         ProtectionGroup.State state = pcResult.getProperty(moRef, "state");
         LOGGER.trace("State: {}", state);

         ManagedObjectReference protectionSppgMoRef;

         // Same rule as in constructResult: outside the protected-site state, piggyback VMs are
         // looked up on the peer group.
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            protectionSppgMoRef = moRef;
         } else {
            protectionSppgMoRef = pcResult.getProperty(moRef,
               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP);
         }

         Promise<PiggybackVmResultErrorWithMoref> promise =
            VmUtil.getPiggybackVmsWithErrors(view, protectionSppgMoRef)
               .thenApply(result -> {
                  PiggybackVmResultErrorWithMoref r = new PiggybackVmResultErrorWithMoref();
                  r.moref = moRef;
                  r.piggybackVmResultError = result;
                  return r;
               });
         piggybackVmInfosPromiseList.add(promise);
      }

      // Promises.allWithException takes an array, so the list is copied while the list itself is
      // kept for ordered lookups later.
      Promise<?>[] promises = piggybackVmInfosPromiseList
         .toArray(new Promise[piggybackVmInfosPromiseList.size()]);

      // Once all lookups have settled, the accessor provides each promise's outcome individually.
      return Promises.allWithException(promises)
         .thenApply(
            promiseResultAccessor -> constructResult(pcResult, piggybackVmInfosPromiseList,
               promiseResultAccessor));
   }

   private static ResultWithError constructResult(PcResult pcResult,
      List<Promise<PiggybackVmResultErrorWithMoref>> piggybackVmInfosPromiseList,
      Promises.PromiseResultAccessor promiseResultAccessor) {

      List<Result> results = new ArrayList<>();
      List<Exception> errors = new ArrayList<>();
      // Iterating the kept list keeps the results in the same order as the input moRefs.
      for (Promise<PiggybackVmResultErrorWithMoref> promise : piggybackVmInfosPromiseList) {
         PromiseResult<PiggybackVmResultErrorWithMoref> promiseResult =
            promiseResultAccessor.getResult(promise);
         // A failed lookup is recorded as an error, and no Result is produced for that group.
         if (!promiseResult.isSuccessful()) {
            errors.add(promiseResult.getError());
            continue;
         }
         PiggybackVmResultErrorWithMoref resultError = promiseResult.getResult();

         ProtectionGroup.State
            state = pcResult.getProperty(resultError.moref, "state");

         Integer consistencyGroupsTotal;
         Integer storageProfilesTotal;
         StorageProfileProtectionGroup.VmInfo vmInfos[];

         // The state is read again from the PcResult so that counts come from the same side chosen
         // for the piggyback lookup.
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            consistencyGroupsTotal = pcResult.getProperty(resultError.moref,
               STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO_LENGTH_PC);
            storageProfilesTotal = pcResult.getProperty(resultError.moref,
               STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO_LENGTH_PC);
            vmInfos = pcResult.getProperty(resultError.moref,
               STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO);
         } else {
            consistencyGroupsTotal = pcResult.getProperty(resultError.moref,
               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO_LENGTH_PC);
            storageProfilesTotal = pcResult.getProperty(resultError.moref,
               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO_LENGTH_PC);
            vmInfos = pcResult.getProperty(resultError.moref,
               STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO);
         }

         // The VM infos are filtered against the piggyback VMs found. The piggyback count is then
         // added back separately, so each piggyback VM is counted once.
         vmInfos = VmUtil.filterPiggybackVms(vmInfos, resultError.piggybackVmResultError.getResult(),
            null);

         // A null array counts as zero. For example, 5 filtered VM infos and 2 piggyback VMs give
         // a label of "7".
         int vmInfosCount = vmInfos != null ? vmInfos.length : 0;
         int piggybackVmsCount = resultError.piggybackVmResultError.getResult() != null ?
            resultError.piggybackVmResultError.getResult().length : 0;

         LOGGER.trace(
            "Consistency Groups: {}. Storage Profiles: {}. Not Piggyback VMs: {}. Piggyback VMs: {}.",
            consistencyGroupsTotal, storageProfilesTotal, vmInfosCount, piggybackVmsCount);

         String vmsCountLabel;
         // A lookup error replaces the whole VM count with the localized text, even when counts
         // are available. The consistency group and storage profile totals are still filled in.
         if (resultError.piggybackVmResultError.getError() != null) {
            vmsCountLabel = GroupL10N.localize("sppg.vmCount.notAvailable");
         } else {
            vmsCountLabel = Integer.toString(vmInfosCount + piggybackVmsCount);
         }

         Result result = new Result();
         // A missing count property is unboxed as null, so it is mapped to 0 rather than unboxed
         // directly.
         result.consistencyGroupsTotal = consistencyGroupsTotal == null ? 0 : consistencyGroupsTotal;
         result.storageProfilesTotal = storageProfilesTotal == null ? 0 : storageProfilesTotal;
         result.vmsCountLabel = vmsCountLabel;
         result.moRef = resultError.moref;
         results.add(result);
      }

      return new ResultWithError(results, errors);
   }
}
