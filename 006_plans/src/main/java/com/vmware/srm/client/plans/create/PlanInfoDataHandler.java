/*
 * Assembles EditPlanInfoData for an existing recovery plan: its name and description, state flags,
 * whether the protected site is local, its location folder, and the names of the sites. handle
 * reads five plan properties and, in parallel, looks up the SRM server that owns the plan.
 * constructPlanSpec then works out which of the plan and its peer is on the local side and which
 * is on the protected side. After that, two lookups run in parallel, the plan's folder via
 * getPlanLocation and the site names of the local plan's service instance, and a last dispatch
 * fetches the folder's display name before the spec is returned.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.client.shared.siteName.data.PairSitesNames;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.create.data.EditPlanInfoData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.FOLDER;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async method for retrieving {@link EditPlanInfoData}
 */
@DrInputType(value = MoRefData.class)
public class PlanInfoDataHandler implements SrmRequestHandler {
   private final static Logger LOGGER = LoggerFactory
         .getLogger(PlanInfoDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input,
                                           SrmRequestContext context) {
      final MoRefData plan = (MoRefData) input;

      return getEditPlanTypeSpec(plan, context);
   }

   private Promise<EditPlanInfoData> getEditPlanTypeSpec(
         ManagedObjectReference plan, SrmRequestContext context) {
      LOGGER.trace("getting plan info data for [{}]", plan);
      SrmServersView view = (SrmServersView) context.view();

      // All five properties are fetched in one request; the protection group type is later read
      // with tryGetProperty, unlike the other four, which use getProperty.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, plan,
            new String[] { RECOVERY_PLAN.INFO_.STATE_INFO_.STATE,
                  RECOVERY_PLAN.PEER_.PLAN, RECOVERY_PLAN.INFO_.NAME,
                  RECOVERY_PLAN.INFO_.DESCRIPTION,
                  RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE
            });

      // construct plan data
      return view.getSrmBy(plan.getServerGuid()).thenCombineCompose(pcResultPromise,
            (srmServer, pcResult) -> constructPlanSpec(plan, view, context,
                  pcResult, srmServer));
   }

   /**
    * state must be non-null because state.equals is called on it; peer may be null and is only
    * compared or dereferenced where noted below.
    */
   private Promise<EditPlanInfoData> constructPlanSpec(
         ManagedObjectReference plan, SrmServersView view,
         SrmRequestContext context, PcResult pcResult, SrmServer srmServer) {
      // read info about current plan
      ManagedObjectReference peer = (ManagedObjectReference) pcResult
            .getProperty(plan, RECOVERY_PLAN.PEER_.PLAN);

      RecoveryPlan.RecoveryState state = (RecoveryPlan.RecoveryState) pcResult.getProperty(plan,
            RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);
      String name = (String) pcResult.getProperty(plan, RECOVERY_PLAN.INFO_.NAME);
      String description = (String) pcResult.getProperty(plan,
            RECOVERY_PLAN.INFO_.DESCRIPTION);
      RecoveryPlan.ProtectionGroupType groupType = (RecoveryPlan.ProtectionGroupType) pcResult.tryGetProperty(plan,
            RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);

      // check if current plan is from local VC
      ManagedObjectReference localPlan = plan;
      // When the plan's server VC is not local, the peer plan stands for the local side. localPlan
      // then drives the site names and whether the protected site is local.
      boolean isSrmServerLocal = srmServer.vc().isLocal();
      if (!isSrmServerLocal) {
         localPlan = peer;
      }

      // check if the current plan is from protected location
      ManagedObjectReference protectedSitePlan = plan;

      // A recovery-local state means the given plan is on the recovery side, so its peer is the
      // protected-side plan. In the noProtectionGroups state the given plan is kept as the
      // protected-side plan.
      if (PlanUtil.isRecoverySiteLocal(state) && !state.equals(RecoveryPlan.RecoveryState.noProtectionGroups)) {
         protectedSitePlan = peer;
      }

      EditPlanInfoData spec = new EditPlanInfoData();
      // Example: with a local server, localPlan is the plan itself. With a protected-local state,
      // protectedSitePlan is also the plan itself, so the flag is true. With a recovery-local
      // state, protectedSitePlan is the peer, so the flag is false. A null protectedSitePlan also
      // gives false.
      spec.setProtectedSiteLocal(protectedSitePlan != null && protectedSitePlan.equals(localPlan));
      spec.setName(name);
      spec.setDescription(description);
      spec.setInNoProtectionGroupState(state.equals(RecoveryPlan.RecoveryState.noProtectionGroups));
      // Comparing with == keeps this false, without an exception, when tryGetProperty returns
      // null.
      spec.setWithSppg(RecoveryPlan.ProtectionGroupType.spGroup == groupType);

      // get current plan's location: the folder of the given plan, or its peer when not local
      Promise<ManagedObjectReference> locationPromise = getPlanLocation(
            plan, view, isSrmServerLocal);

      // construct location data
      Promise<? extends PairSitesNames> siteNamesRefsPromise = context.dispatch(
         "getSrmSiteNames",
         new MoRefData(
            ClientUtils
               .createMoRef(
                  "DrServiceInstance",
                  "DrServiceInstance",
                  localPlan.getServerGuid())));

      // Waits for both the folder and the site names, fills the spec from them, and then chains
      // the folder-name lookup; the same spec object is completed inside these callbacks and
      // returned at the end.
      return locationPromise
            .thenCombineCompose(siteNamesRefsPromise, (location, siteNames) -> {
               MoRefData locationMoRefData = new MoRefData(location);
               spec.setLocationRef(locationMoRefData);
               spec.setLocalSite(siteNames.getLocalSiteRef());
               spec.setRemoteSite(siteNames.getRemoteSiteRef());
               spec.setLocalSiteName(siteNames.getLocalSiteName());
               spec.setRemoteSiteName(siteNames.getRemoteSiteName());
               return context.dispatch("getSrmObjectName", locationMoRefData)
                     .thenApply(locationName -> {
                        // The cast assumes "getSrmObjectName" answers with a StringDrData.
                        spec.setLocationName(((StringDrData) locationName).getValue());
                        return spec;
                     });
            });
   }

   /**
    * Builds a filter that traverses from the plan to its parentEntity and reads the peer-folder
    * property of DrFolder objects. An empty result fails the promise with an IllegalStateException
    * that carries a localized message.
    */
   static Promise<ManagedObjectReference> getPlanLocation(
         ManagedObjectReference plan, SrmServersView view,
         boolean isSrmServerLocal) {
      // get plan's parent folder
      ObjectSpecBuilder objSpec = new ObjectSpecBuilder(plan, true);
      objSpec.traverseTo("parentEntity");
      PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(objSpec.build(),
            new PropertyCollector.PropertySpec[] { PCUtil.createPropertySpec("DrFolder",
                  new String[] { FOLDER.PEER_.FOLDER }) });

      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[] { spec }).thenApply(pcResult -> {
         Collection<ManagedObjectReference> moRefs = pcResult.getMoRefs();
         if (moRefs.isEmpty()) {
            LOGGER.error("Parent folder for recovery plan [{}] is null", plan);
            throw new IllegalStateException(PlanL10N.localize("error.noFolderFound"));
         }

         // Only the first MoRef returned is used, and it is taken to be the parent folder.
         ManagedObjectReference parentFolder = moRefs.iterator().next();

         // retrieve the peer of the parent folder
         ManagedObjectReference peerFolder = (ManagedObjectReference) pcResult.getProperty(parentFolder,
               FOLDER.PEER_.FOLDER);

         // choose the local folder from the local/remote folder pair
         LOGGER.trace(
               "Choosing the local folder between folder [{}] and peer folder [{}]",
               parentFolder, peerFolder);
         // A local server gets the plan's own parent folder; otherwise the folder's peer is used,
         // so the location always refers to the local folder of the pair.
         return isSrmServerLocal ? parentFolder : peerFolder;
      });
   }
}
