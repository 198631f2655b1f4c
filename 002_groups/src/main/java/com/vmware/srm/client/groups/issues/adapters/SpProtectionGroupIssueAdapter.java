/*
 * Builds summary warnings for a storage profile protection group plus a status issue for partial
 * recovery or reprotect. createIssuesFromPcResult reads the group state to choose local or peer
 * property paths and the group reference as known on the protected site. It then asks VmUtil for
 * piggyback VMs with errors. In the continuation it counts errors and warnings across the VM,
 * storage profile and consistency group info arrays. Each category yields at most one issue,
 * worded by constructErrorsAndWarningsString and linked to its own view, so the result holds zero
 * to three issues in that fixed order.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.util.data.PiggybackVmResultError;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.PiggybackVmInfo;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage profile protection group issue adapter.
 */
public class SpProtectionGroupIssueAdapter extends ProtectionGroupIssueAdapter {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(SpProtectionGroupIssueAdapter.class);

   /**
    * Local and peer paths are fetched together because the state that selects between them is only
    * known after the retrieval returns; PEER_.GROUP supplies the protected-site reference when
    * this site holds the peer.
    */
   private static final String[] SP_GROUP_PROPERTIES = new String[] {
         "state",
         /* Status property paths */
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP
   };

   public SpProtectionGroupIssueAdapter(SrmServersView view) {
      super(view);
   }

   @Override
   protected String[] getGroupProperties() {
      return SP_GROUP_PROPERTIES;
   }

   @Override
   protected IssueInfo getStatusIssue(
         ManagedObjectReference groupRef, GroupStatus groupStatus) {
      // Only the two partial states produce an issue; any other status, including NotConfigured,
      // gives null and so no status issue.
      switch (groupStatus) {
         case PartiallyRecovered:
            return createIssueInfo(groupRef, GroupL10N.localize("group.issue.partiallyRecovered"));
         case PartiallyReprotected:
            return createIssueInfo(groupRef, GroupL10N.localize("group.issue.partiallyReprotected"));
         default:
            return null;
      }
   }

   /**
    * Returns SPPG configuration issues for provided protection group reference and its properties.
    *
    * @param pcResults
    *           Property Collector results
    * @param groupRef
    *           protection group reference
    * @return promise of SPPG config issues list
    */
   @Override
   protected Promise<List<IssueInfo>> createIssuesFromPcResult(
         PcResult pcResults,
         ManagedObjectReference groupRef) {
      LOGGER.trace("Create issues info for {}.", groupRef);

      // State decides below whether this site's own protection info or the peer's is read.
      ProtectionGroup.State state =
            (ProtectionGroup.State) pcResults.getProperty(groupRef, "state");

      LOGGER.trace("Group state: {}.", state);

      String consistencyGroupProperty;
      String storageProfileProperty;
      String vmInfoProperty;

      // Reference of the group as known on the protected site
      ManagedObjectReference groupRefFromProtectionSite;

      // In a protected-site state the local paths and groupRef itself are used; otherwise the peer
      // paths are read and the protected-site group reference comes from the PEER_.GROUP property.
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         /* Status property paths */
         consistencyGroupProperty = STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO;
         storageProfileProperty = STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO;
         vmInfoProperty = STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO;

         groupRefFromProtectionSite = groupRef;
      } else {
         /* Peer status property paths */
         consistencyGroupProperty = STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO;
         storageProfileProperty = STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.STORAGE_PROFILE_PROTECTION_INFO;
         vmInfoProperty = STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO;

         // Piggyback VMs are looked up against this reference, not against the local groupRef,
         // when this site holds the peer group.
         groupRefFromProtectionSite =
               (ManagedObjectReference) pcResults.getProperty(groupRef,
                     STORAGE_PROFILE_PROTECTION_GROUP.PEER_.GROUP);
      }

      /* Get the issues from VmProtectionInfo */
      StorageProfileProtectionGroup.VmInfo[] vmInfos =
            (StorageProfileProtectionGroup.VmInfo[]) pcResults.getProperty(
                  groupRef, vmInfoProperty);

      // VM infos are read before the asynchronous lookup; a null array is logged as a count of 0.
      LOGGER.info("Vm info: {}.", (vmInfos == null) ? 0 : vmInfos.length);

      // Get piggyback VMs with errors
      Promise<PiggybackVmResultError> piggybackVmResultPromise =
            VmUtil.getPiggybackVmsWithErrors(this._view, groupRefFromProtectionSite);

      // The storage profile and consistency group arrays are read inside the continuation from the
      // same PcResult, and each null category result is skipped.
      return piggybackVmResultPromise.thenApply(piggybackVmResult -> {
         List<IssueInfo> issues = new ArrayList<>();

         // The piggyback result array may be null or empty, which adds no errors.
         IssueInfo vmIssue = getSppgVmIssue(groupRef, vmInfos, piggybackVmResult.getResult());
         if (vmIssue != null) {
            issues.add(vmIssue);
         }

         /* Get the issues from StorageProfileInfo */

         StorageProfileProtectionGroup.StorageProfileInfo[] storageProfiles =
               (StorageProfileProtectionGroup.StorageProfileInfo[]) pcResults.getProperty(
                     groupRef, storageProfileProperty);

         LOGGER.info(
               "Storage Profiles: {}.", (storageProfiles == null) ? 0 : storageProfiles.length);

         IssueInfo storageProfileIssue = getSppgStorageProfileIssue(groupRef, storageProfiles);
         if (storageProfileIssue != null) {
            issues.add(storageProfileIssue);
         }

         /* Get the issues from ConsistencyGroupInfo */

         StorageProfileProtectionGroup.ConsistencyGroupInfo[] consistencyGroups =
               (StorageProfileProtectionGroup.ConsistencyGroupInfo[]) pcResults.getProperty(
                     groupRef, consistencyGroupProperty);

         LOGGER.info(
               "Consistency Groups: {}.", (consistencyGroups == null) ? 0 : consistencyGroups.length);

         IssueInfo consistencyGroupIssue = getSppgConsistencyGroupIssue(groupRef, consistencyGroups);
         if (consistencyGroupIssue != null) {
            issues.add(consistencyGroupIssue);
         }
         return issues;
      });
   }

   /**
    * Returns null when vmInfos is null or empty, even if piggyback VMs have errors, because that
    * check comes before the piggyback count. For example, infos with 1 and 2 errors and one with 1
    * warning, plus 2 piggyback VMs, give 5 errors and 1 warning.
    */
   private IssueInfo getSppgVmIssue(
         ManagedObjectReference groupRef,
         StorageProfileProtectionGroup.VmInfo[] vmInfos,
         PiggybackVmInfo[] piggybackVmInfos) {
      if (ArrayUtils.isEmpty(vmInfos)) {
         return null;
      }

      int vmErrors = 0;
      int vmWarnings = 0;

      // Count errors and warnings from each vm info
      for (StorageProfileProtectionGroup.VmInfo vmInfo : vmInfos) {
         // Null or empty error and warning arrays count as zero.
         if (ArrayUtils.isNotEmpty(vmInfo.error)) {
            vmErrors += vmInfo.error.length;
         }

         if (ArrayUtils.isNotEmpty(vmInfo.warning)) {
            vmWarnings += vmInfo.warning.length;
         }
      }

      // Add errors of piggyback vms (if any)
      if (ArrayUtils.isNotEmpty(piggybackVmInfos)) {
         // Each piggyback VM adds exactly one error, whatever it reports.
         vmErrors += piggybackVmInfos.length;
      }

      // Do not create any issue for no vm errors and no vm warnings
      if ((vmErrors == 0) && (vmWarnings == 0)) {
         return null;
      }

      // Generate localized message for display
      String errorsAndWarningsText = constructErrorsAndWarningsString(vmErrors, vmWarnings);
      // The action id sends the user to the group's VMs view.
      return createIssueInfo(
            groupRef,
            GroupL10N.localize("group.issue.sppg.vmIssues", errorsAndWarningsText),
            "viewSppgVms");
   }

   /**
    * Sums error and warning array lengths across all storage profiles; a null or empty input, or
    * all-zero totals, gives null. For example, profiles with 0 errors and 2 warnings and 1 error
    * and 0 warnings give 1 error and 2 warnings.
    */
   private IssueInfo getSppgStorageProfileIssue(
         ManagedObjectReference groupRef,
         StorageProfileProtectionGroup.StorageProfileInfo[] storageProfiles) {
      if (ArrayUtils.isEmpty(storageProfiles)) {
         return null;
      }

      int errors = 0;
      int warnings = 0;

      // Count errors and warnings from each storage profile info
      for (StorageProfileProtectionGroup.StorageProfileInfo spInfo : storageProfiles) {
         if (ArrayUtils.isNotEmpty(spInfo.error)) {
            errors += spInfo.error.length;
         }
         if (ArrayUtils.isNotEmpty(spInfo.warning)) {
            warnings += spInfo.warning.length;
         }
      }

      if ((errors == 0) && (warnings == 0)) {
         return null;
      }

      // Generate localized message for display
      String errorsAndWarningsText = constructErrorsAndWarningsString(errors, warnings);
      return createIssueInfo(
            groupRef,
            GroupL10N.localize("group.issue.sppg.storageProfileIssues", errorsAndWarningsText),
            "viewSppgStoragePolicies");
   }

   /**
    * Same counting as for storage profiles, applied to consistency groups and linked to the
    * consistency groups view.
    */
   private IssueInfo getSppgConsistencyGroupIssue(
         ManagedObjectReference groupRef,
         StorageProfileProtectionGroup.ConsistencyGroupInfo[] consistencyGroups) {
      if (ArrayUtils.isEmpty(consistencyGroups)) {
         return null;
      }

      int errors = 0;
      int warnings = 0;
      // Count errors and warnings from each consistency group info
      for (StorageProfileProtectionGroup.ConsistencyGroupInfo cgInfo : consistencyGroups) {
         if (ArrayUtils.isNotEmpty(cgInfo.error)) {
            errors += cgInfo.error.length;
         }
         if (ArrayUtils.isNotEmpty(cgInfo.warning)) {
            warnings += cgInfo.warning.length;
         }
      }
      if ((errors == 0) && (warnings == 0)) {
         return null;
      }
      // Generate localized message for display
      String errorsAndWarningsText = constructErrorsAndWarningsString(errors, warnings);
      return createIssueInfo(
            groupRef,
            GroupL10N.localize("group.issue.sppg.consistencyGroupIssues", errorsAndWarningsText),
            "viewSppgConsistencyGroups");
   }

   /**
    * Uses the singular key for a count of 1 and the count key with the number otherwise. For 3
    * errors and 1 warning it joins the multipleErrors text for "3" and singleWarning through
    * errorsAndWarnings; for 2 errors and no warnings it returns only the multipleErrors text.
    */
   private String constructErrorsAndWarningsString(int errors, int warnings) {
      String errorsText = null;
      String warningsText = null;
      if (errors > 0) {
         errorsText =
               (errors == 1) ?
                     GroupL10N.localize("group.issue.sppg.singleError") :
                     GroupL10N.localize(
                           "group.issue.sppg.multipleErrors", Integer.toString(errors));
      }
      if (warnings > 0) {
         warningsText =
               (warnings == 1) ?
                     GroupL10N.localize("group.issue.sppg.singleWarning") :
                     GroupL10N.localize(
                           "group.issue.sppg.multipleWarnings", Integer.toString(warnings));
      }

      // With both counts zero this would return null, which is why every caller returns early on
      // that case.
      String result =
            ((warnings == 0) ?
                  errorsText :
                  (errors == 0) ?
                        warningsText :
                        GroupL10N.localize(
                              "group.issue.sppg.errorsAndWarnings", errorsText, warningsText));

      return result;
   }
}
