/*
 * Builds the plan summary: name, description, status, protected and recovery site names, and
 * optionally the replication error and warning counts summed over the plan's protection groups.
 * The handler finds the SRM server that owns the plan and fetches its service instance and
 * content. From the content it takes the site manager. A single property collector filter then
 * covers the plan (and, on request, its groups), the service instance and the remote sites. A
 * remote-site connectivity check runs concurrently with that query. When both finish,
 * RecoverySitePlanStateInfoProvider derives the plan state from the same property result, and the
 * summary is assembled from all of it.
 */
package com.vmware.srm.client.plans.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.plans.data.BasePlanStatusInfo;
import com.vmware.srm.client.plans.data.PlanSummaryRequestData;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.plans.summary.data.PlanSummaryData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves some base plan information required by the Plan Summary view.
 * For us this is status & replication information.
 */
@DrInputType(PlanSummaryRequestData.class)
public class PlanSummaryInfoDataHandler implements SrmRequestHandler {

   /**
    * Properties read from objects of type DrRecoveryRecoveryPlan; their values are read back in
    * createPlanSummaryData.
    */
   private static final String[] PLAN_PROPERTIES = {
      RECOVERY_PLAN.INFO_.NAME,
      RECOVERY_PLAN.INFO_.DESCRIPTION};
   /**
    * Both the group's own provider details and its peer's are fetched. Which of the two is counted
    * is decided per group from its state in createPlanSummaryData.
    */
   private static final String[] GROUP_PROPERTIES =
      new String[] {"state", "providerDetails", VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS};

   private static final Logger LOGGER = LoggerFactory.getLogger(PlanSummaryInfoDataHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      PlanSummaryRequestData requestData = (PlanSummaryRequestData) input;
      MoRefData planMoRef = requestData.getPlanMoRef();
      SrmServersView view = (SrmServersView) context.view();

      // This single server lookup feeds both the service instance and the content promises, so
      // both come from the same server.
      Promise<SrmServer> srmPromise = view.getSrmBy(planMoRef.getServerGuid());
      Promise<ServiceInstance> serviceInstancePromise =
         srmPromise.thenCompose(srm -> ((SrmService) srm.service()).getServiceInstance());
      Promise<ServiceInstanceContent> contentPromise =
               srmPromise.thenCompose(srm -> ((SrmService) srm.service()).getContent());

      // Promises.all waits for both values, and getResult picks each one out by its own promise.
      // The filter is built only then, because it needs the service instance reference and the
      // site manager taken from the content.
      Promise<PcResult> pcResultPromise =
         Promises.all(serviceInstancePromise, contentPromise)
         .thenCompose(result -> {
            ServiceInstance si = result.getResult(serviceInstancePromise);
            ServiceInstanceContent content =
                     result.getResult(contentPromise);
            ManagedObjectReference siteManagerMoRef = content.siteManager;

            PropertyCollector.ObjectSpec[] objectSpecs =
               createObjectSpecs(planMoRef, siteManagerMoRef, si._getRef(), requestData.isWithReplication());
            PropertyCollector.PropertySpec[] properties = createPropertySpecs(requestData.isWithReplication());
            PropertyCollector.FilterSpec planSummaryFilterSpec = PCUtil.createFilterSpec(objectSpecs, properties);

            Promise<PcResult> resultPromise = PCUtil.retrieveProperties(view,
               new PropertyCollector.FilterSpec[] {planSummaryFilterSpec});
            return resultPromise;
         });

      // This check does not depend on the property query, so it runs alongside it. Its Boolean is
      // later used to build the status info.
      Promise<Boolean> connectivityPromise =
         ConnectivityUtil.getRemoteSiteConnected(planMoRef, view);

      return pcResultPromise
         .thenCombineCompose(
            connectivityPromise,
            (pcResult, serversConnected) -> createPlanSummaryData(planMoRef, pcResult, serversConnected, view));
   }

   /**
    * Creates three object specs: the plan, the service instance and the site manager. The plan
    * spec follows its protection groups only when replication status is wanted, and the site
    * manager spec follows remoteSiteList so the remote site objects and their names are included.
    */
   private PropertyCollector.ObjectSpec[] createObjectSpecs(
            ManagedObjectReference planRef,
            ManagedObjectReference siteManagerRef,
            ManagedObjectReference serviceInstanceRef,
            boolean withReplicationStatus) {

      ObjectSpecBuilder remoteSiteNameBuilder = new ObjectSpecBuilder(siteManagerRef, true);
      // Without this traversal no DrSiteRemoteSite object would be returned, and the remote site
      // name would stay null.
      remoteSiteNameBuilder.traverseTo("remoteSiteList");

      ObjectSpecBuilder planObjSpecBuilder =
              new ObjectSpecBuilder(planRef);
      if (withReplicationStatus) {
         planObjSpecBuilder.traverseTo(RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS);
      }

      return new PropertyCollector.ObjectSpec[] {
         planObjSpecBuilder.build(),
         new ObjectSpecBuilder(serviceInstanceRef).build(),
         remoteSiteNameBuilder.build() };
   }

   /**
    * Pairs each object type with the properties to read from it. The plan state spec comes from
    * RecoverySitePlanStateInfoProvider so that its createResult can later read its own inputs from
    * the same PcResult. The group spec is added only for replication status.
    */
   private PropertyCollector.PropertySpec[] createPropertySpecs(boolean withReplicationStatus) {
      PropertyCollector.PropertySpec recoveryPlanSpec =
               PCUtil.createPropertySpec("DrRecoveryRecoveryPlan", PLAN_PROPERTIES);
      PropertyCollector.PropertySpec planStateInfoSpec = RecoverySitePlanStateInfoProvider.getPropertySpec();
      PropertyCollector.PropertySpec localSiteNameSpec =
               PCUtil.createPropertySpec(
                    "DrServiceInstance",
                    new String[] { SERVICE_INSTANCE.CONTENT_.SITE_NAME });
      PropertyCollector.PropertySpec remoteSiteNameSpec =
               PCUtil.createPropertySpec("DrSiteRemoteSite", new String[] { "name" });

      ArrayList<PropertyCollector.PropertySpec> result = new ArrayList<>();
      result.add(recoveryPlanSpec);
      result.add(planStateInfoSpec);
      result.add(remoteSiteNameSpec);
      result.add(localSiteNameSpec);

      if (withReplicationStatus) {
         PropertyCollector.PropertySpec groupPropertySpec =
                  PCUtil.createPropertySpec("DrReplicationVmProtectionGroup", GROUP_PROPERTIES);
         result.add(groupPropertySpec);
      }

      return result.toArray(new PropertyCollector.PropertySpec[result.size()]);
   }

   /**
    * Assembles the summary once the plan state is known. Name, description, status and an empty
    * replication status are always set. Site names and replication counts are filled only when the
    * plan has protection groups.
    */
   private Promise<PlanSummaryData> createPlanSummaryData(MoRefData planMoRef, PcResult pcResult,
            Boolean serversConnected,
            SrmServersView view) {

      Promise<RecoverySitePlanStateInfo> recoverySiteStateInfoPromise =
           RecoverySitePlanStateInfoProvider.createResult(planMoRef, pcResult, false, view);

      return recoverySiteStateInfoPromise
            .thenApply(recoverySiteStateInfo -> {
         RecoveryPlan.StateInfo stateInfo = recoverySiteStateInfo.stateInfo;

         PlanSummaryData result = new PlanSummaryData();

         String planName = (String) pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.NAME);
         result.setName(planName);

         String planDescription = (String) pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.DESCRIPTION);
         result.setDescription(planDescription);

         BasePlanStatusInfo statusInfo = RecoverySitePlanStateInfoProvider.createPlanStatusInfo(stateInfo,
            serversConnected);
         result.setStatusInfo(statusInfo);

         // Always attached, so a caller never sees a null replication status. It keeps its initial
         // counts when no group details are added.
         PlanSummaryData.ReplicationStatusResult replicationStatus =
            new PlanSummaryData.ReplicationStatusResult();
         result.setReplicationStatus(replicationStatus);

         // A plan in the noProtectionGroups state keeps both site names unset and its replication
         // counts untouched.
         if (stateInfo.state != RecoveryPlan.RecoveryState.noProtectionGroups) {
            String localSiteName = null;
            String remoteSiteName = null;

            // Dispatches on the object type string. If several remote sites are returned, the name
            // of the last one visited is kept.
            for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
               if ("DrServiceInstance".equals(moRef.getType())) {
                  localSiteName = (String) pcResult.getProperty(moRef, SERVICE_INSTANCE.CONTENT_.SITE_NAME);
               } else if ("DrSiteRemoteSite".equals(moRef.getType())) {
                  remoteSiteName = (String) pcResult.getProperty(moRef, "name");
               } else if ("DrReplicationVmProtectionGroup".equals(moRef.getType())) {
                  ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(moRef, "state");
                  LOGGER.trace("State: {}.", state);

                  ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
                           (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(moRef,
                              "providerDetails");

                  ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
                          (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(moRef,
                             VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

                  // When the helper reports a protected-site state, the peer's details are
                  // counted, otherwise the group's own. The receiving parameter treats either one
                  // as the recovery-site details.
                  boolean isGroupLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);
                  if (isGroupLocal) {
                     updateErrorsAndWarnings(replicationStatus, peerProviderDetails);
                  } else {
                     updateErrorsAndWarnings(replicationStatus, providerDetails);
                  }
               }
            }

            // The site roles follow where the recovery site is. For example, with local site A,
            // remote site B and a local recovery site, the protected site is B and the recovery
            // site is A; otherwise it is the reverse.
            if (recoverySiteStateInfo.isRecoverySiteLocal) {
               result.setProtectedSite(remoteSiteName);
               result.setRecoverySite(localSiteName);
            } else {
               result.setProtectedSite(localSiteName);
               result.setRecoverySite(remoteSiteName);
            }
         }

         return result;
      });
   }

   /**
    * Adds one group's replication errors and warnings to the running totals, so two groups with 2
    * and 3 errors give an errorsCount of 5. Details that are not GroupDetails, including null (for
    * which instanceof is false), add nothing.
    */
   private static void updateErrorsAndWarnings(
            PlanSummaryData.ReplicationStatusResult data,
            ProtectionGroup.ReplicationProviderGroupDetails recoverySiteDetails) {
      if (recoverySiteDetails instanceof GroupDetails) {
         GroupDetails hbrDetails = (GroupDetails) recoverySiteDetails;
         data.errorsCount += hbrDetails.replicationErrors;
         data.warningsCount += hbrDetails.replicationWarnings;

         LOGGER.trace("Errors: {}.", data.errorsCount);
         LOGGER.trace("Warnings: {}.", data.warningsCount);
      }
   }
}
