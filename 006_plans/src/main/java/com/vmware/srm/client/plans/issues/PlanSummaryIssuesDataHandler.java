/*
 * Supplies the summary issues for a single recovery plan by forwarding the MoRefData input, as
 * declared by DrInputType, to the getSingleRecoveryPlanIssues request.
 */
package com.vmware.srm.client.plans.issues;

import com.vmware.dr.client.shared.issues.SummaryIssuesDataHandler;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

/**
 * Data handler that resolves the issues for a plan
 */

@DrInputType(value = MoRefData.class)
public class PlanSummaryIssuesDataHandler extends SummaryIssuesDataHandler {

   /**
    * There is no transformation or error handling here. The dispatched promise, including any
    * failure, is returned as is to the SummaryIssuesDataHandler caller.
    */
   @Override
   public Promise<DrDataList<IssueInfo>> handleInt(DrData input, FreeRequestContext context) {
      Promise<DrDataList<IssueInfo>> summaryIssues =
            context.dispatch("getSingleRecoveryPlanIssues", input);
      return summaryIssues;
   }
}
