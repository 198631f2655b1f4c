/*
 * Gathers the issues of one protection group in two steps. It first dispatches getGroupSummaryInfo
 * for the group reference. It then uses the summary's type to pick an issue adapter from
 * IssueAdapterFactory, and asks that adapter for issues using the reference and the summary's
 * status. The second step runs only after the summary promise completes.
 */
package com.vmware.srm.client.groups.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.issues.adapters.IssueAdapterFactory;
import com.vmware.srm.client.groups.issues.adapters.ProtectionGroupIssueAdapter;
import com.vmware.srm.client.groups.summary.data.GroupSummaryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class SingleProtectionGroupIssueDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<IssueInfo>> handle(DrData input, SrmRequestContext context) {
      SrmServersView view = (SrmServersView) context.view();
      MoRefData groupMoref = (MoRefData) input;

      // The summary supplies the group type and status that the adapter needs, and the handler
      // reads nothing else from it.
      Promise<GroupSummaryData> groupPromise = context.dispatch("getGroupSummaryInfo", groupMoref);

      return groupPromise.thenCompose(group -> {
         ProtectionGroupIssueAdapter issueAdapter = IssueAdapterFactory.getIssueAdapter(group.getType(), view);
         return issueAdapter.getIssues(groupMoref, group.getStatus());
      });
   }

}
