/*
 * Turns the inventory items from a delegate provider into related-plan rows with status, a
 * localized status label, a status image, a storage-policy flag and protected and recovery site
 * names. After the delegate resolves, four queries start together against the view: recovery state
 * per plan, the local and remote site names, whether the remote site is connected, and each plan's
 * protection group type. The site and connectivity queries take the server GUID of the first item
 * only. Once all four finish, one row is built for each plan in the state map.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.related.data.RelatedPlanData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.util.RecoveryStateProperties;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Generic provider for related plans, can be used by another provider
 */
public class GenericRelatedPlansProvider<T> implements RelatedObjectsProvider<T, RelatedPlanData> {

   /**
    * View used for every property, state and connectivity query below.
    */
   private SrmServersView _view;
   /**
    * Supplies the plan items; only their MoRef, name and the MoRef's server GUID are read here.
    */
   private RelatedObjectsProvider<T, ? extends InventoryData> _delegateProvider;

   public GenericRelatedPlansProvider(SrmServersView view, RelatedObjectsProvider<T, ? extends InventoryData> delegateProvider) {
      _view = view;
      _delegateProvider = delegateProvider;
   }

   @Override
   public Promise<DrDataList<RelatedPlanData>> getRelatedObjects(T source) {
      Promise<? extends Collection<? extends InventoryData>> planDataPromise = _delegateProvider.getRelatedObjects(source);
      return planDataPromise.thenCompose(planDataItems -> {
         // An empty delegate result short-circuits to an empty list without issuing any query.
         if (planDataItems.isEmpty()) {
            return Promises.resolve(DrDataList.empty());
         }

         Optional<? extends InventoryData> first = planDataItems.stream().findFirst();
         if (!first.isPresent()) {
            throw new IllegalStateException("Cannot retrieve plan refs.");
         }
         // The service-instance reference of the first item's server seeds both the site-names
         // query and the SRM server lookup used for connectivity.
         ManagedObjectReference siteMoref = ClientUtils.createMoRef("DrServiceInstance",
               "DrServiceInstance", first.get().getMoRef().getServerGuid());

         // Collectors.toMap throws IllegalStateException when two items share a MoRef, so the
         // delegate must not return duplicate plans.
         Map<ManagedObjectReference, ? extends InventoryData> planDataByRef = planDataItems.stream().collect(
               Collectors.toMap(InventoryData::getMoRef, planData -> planData));

         PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(SitesNameProvider.getObjectSpecs(siteMoref),
               SitesNameProvider.getPropertySpecs().toArray(new PropertyCollector.PropertySpec[0]));

         Promise<PcResult> sitesNamePromise = PCUtil.retrieveProperties(_view,
               new PropertyCollector.FilterSpec[]{filterSpec});

         // The SRM server for that GUID decides whether the remote site counts as connected, and
         // this one flag feeds the status of every plan in the batch.
         Promise<Boolean> connectedPromise = _view.getSrmBy(siteMoref.getServerGuid())
               .thenCompose(srmServer -> ConnectivityUtil.isRemoteSiteConnected((SrmService) srmServer.service(), _view));

         // Rows are built from this map's entries, so a plan the delegate returned but that is
         // missing here produces no row.
         Promise<Map<ManagedObjectReference, RecoverySitePlanStateInfo>> planStatesPromise =
               PlanUtil.getRecoverySitePlanStateInfo(planDataByRef.keySet(), _view, false);

         Promise<PcResult> groupTypePromise = PCUtil.retrieveProperties(_view, planDataByRef.keySet(),
               new String[]{RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE});

         // Promises.all waits for all four queries, and each value is then read back by passing
         // its original promise to getResult.
         return Promises.all(new Promise[]{planStatesPromise, sitesNamePromise, connectedPromise, groupTypePromise})
               .thenApply(result -> {
                  boolean connected = result.getResult(connectedPromise);
                  Map<ManagedObjectReference, RecoverySitePlanStateInfo> planStates = result.getResult(planStatesPromise);
                  SitesNameProvider.SitesNamesResult sitesNameResult = SitesNameProvider.getResult(result.getResult(sitesNamePromise));
                  PcResult groupTypeResult = result.getResult(groupTypePromise);

                  DrDataList<RelatedPlanData> relatedPlanDataItems = new DrDataList<>();

                  for (Map.Entry<ManagedObjectReference, RecoverySitePlanStateInfo> entry : planStates.entrySet()) {
                     ManagedObjectReference moRef = entry.getKey();
                     RecoveryPlan.ProtectionGroupType groupType = groupTypeResult.tryGetProperty(moRef,
                           RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);
                     RecoverySitePlanStateInfo planState = entry.getValue();
                     InventoryData planData = planDataByRef.get(moRef);
                     // Status, label and image derive from the plan's state together with the
                     // batch-wide connectivity flag.
                     RecoveryStateProperties planStateProperties =
                           PlanUtil.getPlanStateProperties(planState.stateInfo, connected);
                     RelatedPlanData relatedPlanData = new RelatedPlanData();

                     relatedPlanData.setMoRef(planData.getMoRef());
                     relatedPlanData.setName(planData.getName());
                     relatedPlanData.setStatus(planStateProperties.status);
                     relatedPlanData.setStatusLabel(PlanUtil.getLocalizedStatusLabel(planStateProperties.status));
                     relatedPlanData.setStatusImage(planStateProperties.statusImage);
                     // True only for the spGroup type; any other type, or a value the lookup does
                     // not find, gives false.
                     relatedPlanData.setWithSppg(RecoveryPlan.ProtectionGroupType.spGroup == groupType);

                     // Site names and the protected-site ref are left unset for plans with no
                     // protection groups. Otherwise, if the recovery site is local, the remote
                     // site is the protected one. For example, local A and remote B give protected
                     // B and recovery A, and the reverse when recovery is not local.
                     if (planState.stateInfo.state != RecoveryPlan.RecoveryState.noProtectionGroups) {
                        relatedPlanData.setProtectedSiteName(planState.isRecoverySiteLocal
                              ? sitesNameResult.remoteSiteName : sitesNameResult.localSiteName);
                        relatedPlanData.setRecoverySiteName(planState.isRecoverySiteLocal
                              ? sitesNameResult.localSiteName : sitesNameResult.remoteSiteName);
                        relatedPlanData.setProtectedSiteRef(planState.isRecoverySiteLocal
                              ? sitesNameResult.remoteSiteRef : sitesNameResult.localSiteRef);
                     }

                     relatedPlanDataItems.add(relatedPlanData);
                  }

                  return relatedPlanDataItems;
               });
      });
   }

}
