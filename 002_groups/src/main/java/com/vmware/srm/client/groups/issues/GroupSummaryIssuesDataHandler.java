/*
 * Supplies the summary issue list for one protection group. It forwards the input, declared as a
 * managed object reference, to the handler registered under getSingleProtectionGroupIssues and
 * returns that handler's promised list unchanged.
 */
package com.vmware.srm.client.groups.issues;

import com.vmware.dr.client.shared.issues.SummaryIssuesDataHandler;
import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

@DrInputType(MoRefData.class)
public class GroupSummaryIssuesDataHandler extends SummaryIssuesDataHandler {

   @Override
   public Promise<DrDataList<IssueInfo>> handleInt(DrData input,
         FreeRequestContext context) {
      // Nothing is filtered or changed here, so the dispatched handler alone decides which issues
      // appear.
      return context.dispatch(
            "getSingleProtectionGroupIssues", input);
   }

}
