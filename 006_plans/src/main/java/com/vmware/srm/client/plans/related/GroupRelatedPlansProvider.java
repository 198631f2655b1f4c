/*
 * Finds the recovery plans that include a given protection group. It locates the SRM server by the
 * group's server GUID and loads that server's service content. It then asks the property collector
 * for each plan's name and protection group list, starting at the recovery manager and following
 * its plans. Plans whose list contains the group become plan items with reference and name. The
 * steps form one promise chain, so a failure at any step fails the result.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.plans.inventory.data.PlanData;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.Collection;

public class GroupRelatedPlansProvider implements RelatedObjectsProvider<ManagedObjectReference, PlanData> {

   /**
    * Only the context's view is used, read again on each call.
    */
   private final SrmRequestContext _context;

   public GroupRelatedPlansProvider(SrmRequestContext context) {
      _context = context;
   }

   @Override
   public Promise<? extends Collection<PlanData>> getRelatedObjects(ManagedObjectReference groupRef) {
      SrmServersView view = (SrmServersView) _context.view();
      // The group's server GUID picks which SRM server's content, and so which recovery manager,
      // is searched.
      return view.getSrmBy(groupRef.getServerGuid())
            .thenApply(Server::service)
            .thenCompose(Service::getContent)
            .thenCompose(srmContent -> getPlansFromGroup(view, groupRef, srmContent));
   }

   private Promise<? extends Collection<PlanData>> getPlansFromGroup(SrmServersView view,
         ManagedObjectReference groupRef, ServiceInstanceContent srmContent) {
      // Traversal starts at the recovery manager and follows its plans property, so the query
      // covers that manager's plans.
      ObjectSpecBuilder builder = new ObjectSpecBuilder(srmContent.recoveryManager, true);
      builder.traverseTo("plans");
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[]{
                  PCUtil.createPropertySpec("DrRecoveryRecoveryPlan",
                        new String[]{RECOVERY_PLAN.INFO_.NAME, RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS})
                  }
      );
      Promise<PcResult> plansResultPromise = PCUtil.retrieveProperties(view,
            new PropertyCollector.FilterSpec[]{filter});

      return plansResultPromise.thenApply(plansResult -> {
         Collection<PlanData> result = new ArrayList<>();
         // A null or empty property result yields an empty list rather than an error.
         if (plansResult == null || plansResult.getMoRefs().isEmpty()) {
            return result;
         }
         for (ManagedObjectReference planMoref : plansResult.getMoRefs()) {
            ManagedObjectReference[] groupsMoref = plansResult.getProperty(planMoref,
                  RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS);
            // Each group is compared with the requested reference by equals. The break stops at
            // the first match, so a plan is added at most once even if it lists the group twice.
            for (ManagedObjectReference groupMoref : groupsMoref) {
               if (groupMoref.equals(groupRef)) {
                  PlanData planData = new PlanData();
                  planData.setMoRef(new MoRefData(planMoref));
                  planData.setName(plansResult.getProperty(planMoref, RECOVERY_PLAN.INFO_.NAME));
                  result.add(planData);
                  break;
               }
            }
         }
         return result;
      });
   }

}
