/*
 * Builds the issue list shown for a single recovery plan: one plan-level issue followed by per-VM
 * replication issues. handle fetches the plan summary, then starts the plan issue and the
 * replication lookup together and joins their results. The replication lookup runs a
 * property-collector query over the plan and its protection groups and keeps the HBR-backed VM
 * groups that report errors or warnings. Next it fetches HMS issues for the local site and the
 * protected VMs of those groups in parallel. Each VM is matched to an HMS issue by group key;
 * otherwise a not-replicated issue is built for it, and if the HMS issues cannot be fetched, one
 * generic warning is returned in their place.
 */
package com.vmware.srm.client.plans.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.srm.client.plans.data.PlanSummaryRequestData;
import com.vmware.srm.client.plans.summary.data.PlanSummaryData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.hbrProvider.ProtectedVmDetails;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request input is the plan's managed object reference, which handle casts to MoRefData and
 * passes to every later query.
 */
@DrInputType(MoRefData.class)
public class SingleRecoveryPlanIssueDataHandler implements FreeRequestHandler {
   /**
    * Protection group type decides whether replication issues are looked for at all, and the state
    * info decides whether HMS incoming or outgoing issues are requested.
    */
   private static final String[] PLAN_PROPERTIES = new String[] {
         RECOVERY_PLAN.INFO_.STATE_INFO,
         RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE
   };
   /**
    * Read for each protection group reached from the plan: provider must be the HBR provider, and
    * state picks which of the local or peer provider details are checked for error and warning
    * counts.
    */
   private static final String[] GROUP_PROPERTIES = new String[] {
         "state", "provider", "providerDetails", VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS
   };
   /**
    * Requested only in the second query, for groups already found to have issues; protectedVm
    * lists the VMs walked when building the final result.
    */
   private static final String[] ERROR_GROUP_PROPERTIES = new String[] {
         "state", "protectedVm"
   };
   /**
    * The VM name labels not-replicated issues, and providerDetails is read as ProtectedVmDetails
    * to get the HMS group, replication info and any replication info fault.
    */
   private static final String[] PROTECTED_VM_PROPERTIES = new String[] {
         PROTECTED_VM.VM_INFO_.NAME, "providerDetails"
   };

   private static final Logger LOGGER = LoggerFactory.getLogger(
         com.vmware.srm.client.plans.issues.SingleRecoveryPlanIssueDataHandler.class);

   @Override
   public Promise<? extends DrDataList<IssueInfo>> handle(DrData input, FreeRequestContext context) {
      SrmServersView srmSeversView = (SrmServersView) context.view();
      MoRefData planRef = (MoRefData) input;
      // Everything below waits for this summary, because the plan issue needs its status and name.
      Promise<PlanSummaryData> planPromise =
            context.dispatch("getPlanSummaryInfo", new PlanSummaryRequestData(planRef, false));

      // Both sub-requests start inside this stage, so they run concurrently and thenCombine waits
      // for both before merging.
      return planPromise.thenCompose(planData -> {

         Promise<DrDataList<IssueInfo>> replicationIssuesPromise =
               getReplicationIssues(context, srmSeversView, planRef);

         Promise<IssueInfo> planIssuePromise = createPlanIssueInfo(
               srmSeversView, planData, planRef);

         return planIssuePromise.thenCombine(replicationIssuesPromise,
               (planIssueResult, replicationIssuesResult) -> {
                  DrDataList<IssueInfo> resultDataList = new DrDataList<>();
                  // A null plan issue is skipped, so the list can hold only replication issues or
                  // be empty; the plan issue always comes first when present.
                  if (planIssueResult != null) {
                     resultDataList.add(planIssueResult);
                  }

                  if (replicationIssuesResult != null) {
                     LOGGER.debug("{} replication issues found,", replicationIssuesResult.size());
                     resultDataList.addAll(replicationIssuesResult);
                  }

                  return resultDataList;
               });
      });
   }

   /**
    * Takes only the plan status and name from the summary and leaves building the issue, including
    * whether one is produced, to RecoveryPlanIssueInfoBuilder.
    */
   private Promise<IssueInfo> createPlanIssueInfo(SrmServersView srmSeversView, PlanSummaryData
         plan, ManagedObjectReference planRef) {

      PlanStatus planStatus = plan.getStatusInfo().getPlanStatus();
      String planName = plan.getName();

      return RecoveryPlanIssueInfoBuilder.createIssueInfo(
            srmSeversView, planRef, planStatus, planName, true);
   }

   /**
    * Two-stage lookup: plan and group properties first, then, only if some group has issues, HMS
    * issues and VM properties in parallel; early exits resolve to an empty list.
    */
   private Promise<DrDataList<IssueInfo>> getReplicationIssues(FreeRequestContext context,
         SrmServersView srmSeversView, ManagedObjectReference planRef) {
      Promise<PcResult> planPropertiesPromise = retrievePlanProperties(srmSeversView, planRef);

      return planPropertiesPromise.thenCompose(pcResult -> {
         LOGGER.debug("Getting replication issues for plan '{}'.", planRef);

         RecoveryPlan.ProtectionGroupType groupType = (RecoveryPlan.ProtectionGroupType) pcResult
               .getProperty(planRef, RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);
         // A missing group type also ends here, because equals is called on the constant and null
         // is not vmGroup.
         if (!RecoveryPlan.ProtectionGroupType.vmGroup.equals(groupType)) {
            // Only plans with groups of type DrReplicationVmProtectionGroup
            // can have replication issues.
            return Promises.resolve(DrDataList.<IssueInfo>empty());
         }

         List<MoRefData> groupsWithIssues = getGroupsWithIssues(pcResult);
         if (groupsWithIssues.isEmpty()) {
            LOGGER.debug("There are no PGs with replication issues.");
            return Promises.resolve(DrDataList.<IssueInfo>empty());
         }

         RecoveryPlan.StateInfo stateInfo = (RecoveryPlan.StateInfo) pcResult.getProperty(
               planRef, RECOVERY_PLAN.INFO_.STATE_INFO);
         // A plan whose recovery site is local asks for incoming replication issues; otherwise the
         // plan is viewed from the protected side and asks for outgoing ones.
         boolean isRecoverySitePlan = PlanUtil.isRecoverySiteLocal(stateInfo.state);
         LOGGER.trace("Plan state: '{}'", stateInfo.state);
         Promise<DrDataList<IssueInfo>> hmsIssuesPromise = isRecoverySitePlan ?
               getHmsIssues(context, "getVrIncomingIssues") :
               getHmsIssues(context, "getVrOutgoingIssues");

         Promise<PcResult> protectedVmsPromise =
               retrieveVmProperties(srmSeversView, groupsWithIssues);

         // The HMS promise is materialized so that its failure arrives here as an unsuccessful
         // result, which triggers the generic fallback instead of a failed request.
         return hmsIssuesPromise.materialize().thenCombine(protectedVmsPromise,
               (hmsIssuesResult, protectedVmsResult) -> {
                  if (hmsIssuesResult.isSuccessful()) {
                     Map<String, IssueInfo> hmsGroupToIssue =
                           createIssuesMap(hmsIssuesResult.getResult());
                     return createFinalResult(protectedVmsResult, groupsWithIssues, hmsGroupToIssue);
                  } else {
                     // HMS issues could not be retrieved, so return a generic issue
                     DrDataList<IssueInfo> result = new DrDataList<>();
                     result.add(createReplicationErrorIssue(planRef));
                     return result;
                  }
               });
      });
   }

   /**
    * The fallback issue is tied to the plan itself, is a warning rather than an error, and offers
    * the viewSitePairs action.
    */
   private IssueInfo createReplicationErrorIssue(ManagedObjectReference planRef) {
      IssueInfo result  = new IssueInfo();
      result.setDescription(PlanL10N.localize("plan.issue.VrConnectionIssues"));
      result.setStatus(IssueStatus.warning);
      result.setAvailableActionId("viewSitePairs");
      result.setEntityRef(new MoRefData(planRef));

      return result;
   }

   /**
    * One filter starts at the plan and traverses to its protection groups, so a single round trip
    * returns plan properties and VM protection group properties, all keyed by managed object
    * reference.
    */
   private Promise<PcResult> retrievePlanProperties(SrmServersView srmSeversView,
         ManagedObjectReference planRef) {
      ObjectSpecBuilder planObjSpecBuilder = new ObjectSpecBuilder(planRef);
      planObjSpecBuilder.traverseTo(RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS);

      PropertyCollector.PropertySpec planPropsSpec = PCUtil.createPropertySpec(
            "DrRecoveryRecoveryPlan", PLAN_PROPERTIES);

      PropertyCollector.PropertySpec groupPropsSpec = PCUtil.createPropertySpec(
            "DrReplicationVmProtectionGroup", GROUP_PROPERTIES);

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(
            planObjSpecBuilder.build(),
            new PropertyCollector.PropertySpec[] {planPropsSpec, groupPropsSpec});

      return PCUtil.retrieveProperties(srmSeversView, new PropertyCollector.FilterSpec[] {filterSpec});
   }

   /**
    * Keeps a group only when it is a VM protection group, its provider is the HBR provider, and
    * the chosen provider details report at least one error or warning.
    */
   private List<MoRefData> getGroupsWithIssues(PcResult pcResult) {
      List<MoRefData> result = new ArrayList<>();
      for (ManagedObjectReference groupRef : pcResult.getMoRefs()) {
         LOGGER.trace("Protection group: '{}'", groupRef);

         // The result also holds the plan's own reference and any other group types; this check
         // skips them.
         if (!"DrReplicationVmProtectionGroup".equals(groupRef.getType())) {
            continue;
         }

         ManagedObjectReference provider =
               (ManagedObjectReference) pcResult.getProperty(groupRef, "provider");
         LOGGER.trace("Provider type: {}.", provider.getType());
         if (!"DrReplicationHbrProvider".equals(provider.getType())) {
            continue;
         }

         ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
         LOGGER.trace("Group state: {}.", state);

         ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
               (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(groupRef,
                     "providerDetails");
         ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
               (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(
                     groupRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

         // For a group in the protected-site state the peer details are checked, otherwise its own
         // details; for example, peer details with 0 errors and 2 warnings make the group count as
         // having issues.
         boolean isGroupLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);
         boolean hasIssues = isGroupLocal ?
               hasErrorsAndWarnings(peerProviderDetails) :
               hasErrorsAndWarnings(providerDetails);

         if (hasIssues) {
            LOGGER.debug("PG with replication issues detected: '{}'", groupRef);
            result.add(new MoRefData(groupRef));
         }
      }
      return result;
   }

   /**
    * Only HBR GroupDetails carry error and warning counts; any other details type, or null, yields
    * false.
    */
   private boolean hasErrorsAndWarnings(
         ProtectionGroup.ReplicationProviderGroupDetails recoverySiteDetails) {
      if ((Object) recoverySiteDetails instanceof GroupDetails) {
         GroupDetails hbrDetails = (GroupDetails) (Object) recoverySiteDetails;
         LOGGER.trace("Errors: {}.", hbrDetails.replicationErrors);
         LOGGER.trace("Warnings: {}.", hbrDetails.replicationWarnings);
         // Example: 1 error and 0 warnings gives true; 0 and 0 gives false.
         return hbrDetails.replicationErrors > 0 || hbrDetails.replicationWarnings > 0;
      }
      return false;
   }

   /**
    * Builds one object spec per group, each traversing to its protected VMs, so one query returns
    * group state and VM list plus each VM's name and provider details.
    */
   private Promise<PcResult> retrieveVmProperties(SrmServersView srmSeversView,
         List<MoRefData> groups) {
      List<PropertyCollector.ObjectSpec> objSpecs = new ArrayList<>(groups.size());
      for (ManagedObjectReference groupRef : groups) {
         ObjectSpecBuilder osBuilder = new ObjectSpecBuilder(groupRef);
         osBuilder.traverseTo("protectedVm");
         objSpecs.add(osBuilder.build());
      }

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(
            objSpecs,
            new PropertyCollector.PropertySpec[] {
                  PCUtil.createPropertySpec("DrReplicationVmProtectionGroup", ERROR_GROUP_PROPERTIES),
                  PCUtil.createPropertySpec("DrReplicationProtectedVm", PROTECTED_VM_PROPERTIES)});

      return PCUtil.retrieveProperties(srmSeversView, new PropertyCollector.FilterSpec[] {filterSpec});
   }

   private Promise<DrDataList<IssueInfo>> getHmsIssues(FreeRequestContext context,
         String handler) {
      // Always asks for the local site's issues; the handler name alone chooses incoming or
      // outgoing.
      BooleanDrData localSite = new BooleanDrData(true);

      Promise<DrDataList<IssueInfo>> hmsIssuesPromise = context.dispatch(handler, localSite);
      // Unwraps and re-wraps the outcome: success resolves with the same list and failure rejects
      // with the same error, so the caller sees the dispatch result unchanged.
      return hmsIssuesPromise.materialize()
            .thenCompose((PromiseResult<DrDataList<IssueInfo>> promiseResult) -> {
               if (promiseResult.isSuccessful()) {
                  return Promises.resolve(promiseResult.getResult());
               } else {
                  return Promises.reject(promiseResult.getError());
               }
            });
   }

   /**
    * Example: an issue whose entity value is "g1" and server guid is "s1" is stored under "g1s1";
    * when two issues produce the same key, the later one replaces the earlier.
    */
   private Map<String, IssueInfo> createIssuesMap(DrDataList<IssueInfo> issues) {
      Map<String, IssueInfo> hmsGroupToIssue = new HashMap<>();
      for (IssueInfo issue : issues) {
         // to avoid collisions the key is built
         // from both value and server guid
         String key = issue.getEntityRef().getValue()
               + issue.getEntityRef().getServerGuid();
         hmsGroupToIssue.put(key, issue);
      }

      return hmsGroupToIssue;
   }

   /**
    * Produces issues only for VMs of the groups with issues, walking them group by group in the
    * order getGroupsWithIssues found them.
    */
   private DrDataList<IssueInfo> createFinalResult(PcResult pcResult,
         List<MoRefData> groupsWithIssues, Map<String, IssueInfo> hmsGroupToIssue) {
      DrDataList<IssueInfo> result = new DrDataList<>();
      for (MoRefData groupRef : groupsWithIssues) {
         ManagedObjectReference[] protectedVmRefs =
               (ManagedObjectReference[]) pcResult.getProperty(groupRef, "protectedVm");

         ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(groupRef, "state");
         // Group locality is computed again here because it decides the fake entity type of any
         // not-replicated issue for this group's VMs.
         boolean isGroupLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);

         for (ManagedObjectReference moRef : protectedVmRefs) {
            ProtectedVmDetails vmProviderDetails =
                  (ProtectedVmDetails) pcResult.getProperty(moRef, "providerDetails");

            // Three outcomes per VM: a matching HMS issue is reused, an HMS group without an issue
            // and without replication info gives a not-replicated issue, and no HMS group at all
            // gives one as well.
            if (vmProviderDetails.hmsGroup != null) {
               // to avoid collisions the key is built
               // from both value and server guid
               String hmsGroupKey = vmProviderDetails.hmsGroup.getValue()
                     + vmProviderDetails.hmsGroup.getServerGuid();
               IssueInfo issue = hmsGroupToIssue.get(hmsGroupKey);
               if (issue != null) {
                  LOGGER.trace("HMS replication issue found: {}", issue);
                  // The map holds one object per key, so VMs sharing an HMS group each add this
                  // same object and it can appear more than once.
                  issue.setShowEntityName(true);
                  result.add(issue);
               } else {
                  // HMS group has been created, but no replication issue exists
                  if (vmProviderDetails.replicationInfo == null) {
                     // No replication info means the VM is not replicated
                     IssueInfo info = createNotReplicatedIssueInfo(moRef, pcResult,
                           isGroupLocal, vmProviderDetails.replicationInfoFault);
                     result.add(info);
                  }
               }
            } else {
               IssueInfo info = createNotReplicatedIssueInfo(moRef, pcResult,
                     isGroupLocal, vmProviderDetails.replicationInfoFault);
               result.add(info);
            }
         }
      }

      return result;
   }

   /**
    * Always yields an error-status issue that names the VM and shows the name.
    */
   private IssueInfo createNotReplicatedIssueInfo(ManagedObjectReference vmRef,
         PcResult pcResult, boolean isGroupLocal, Exception replicationInfoFault) {
      // The protected VM exists but has no replication configured.
      IssueInfo info = new IssueInfo();
      String vmName = (String) pcResult.getProperty(vmRef, PROTECTED_VM.VM_INFO_.NAME);
      info.setEntityName(vmName);
      info.setShowEntityName(true);

      // The entity type is an HMS group type chosen by group locality, primary when local and
      // secondary otherwise, while value and server guid come from the protected VM's reference.
      MoRefData fakeEntityRef = new MoRefData(
            isGroupLocal ? "HmsPrimaryGroup" : "HmsSecondaryGroup",
            vmRef.getValue(), vmRef.getServerGuid());
      info.setEntityRef(fakeEntityRef);

      // A replication info fault's message takes priority; only when there is none is the
      // localized not-configured text with the VM name used.
      info.setDescription(replicationInfoFault != null ?
            replicationInfoFault.getLocalizedMessage() :
            PlanL10N.localize("replication.notConfigured", vmName));

      info.setStatus(IssueStatus.error);
      LOGGER.debug("Not replicated VM issues create for {}.", vmRef);

      return info;
   }
}
