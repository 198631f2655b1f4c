package com.vmware.srm.client.plans.issues;

import com.vmware.dr.client.shared.issues.SrmObjectIssueDataHandler;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.srm.client.plans.related.data.RelatedPlanData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Creates map between recoveryPlanMoRef and it's issue on the local or remote site.
 * Based on the current PlanStatus, IssueInfo is built and returned async.
 */
public class RecoveryPlanIssueDataHandler extends SrmObjectIssueDataHandler<RelatedPlanData> {
   /**
    * Dispatch target that supplies the RelatedPlanData items this handler turns into issues.
    */
   @Override
   protected String getDispatchPath() {
      return "getSiteRelatedPlans";
   }

   @Override
   protected Promise<IssueInfo> createIssueInfo(SrmServersView srmServersView,
         RelatedPlanData plan, boolean isLocal) {
      // This only unpacks the plan. The builder decides whether there is an issue, and it resolves
      // to null for a plan without one.
      ManagedObjectReference planRef = plan.getMoRef();
      PlanStatus planStatus = plan.getStatus();
      String planName = plan.getName();

      return RecoveryPlanIssueInfoBuilder
            .createIssueInfo(srmServersView, planRef, planStatus, planName, isLocal);
   }
}
