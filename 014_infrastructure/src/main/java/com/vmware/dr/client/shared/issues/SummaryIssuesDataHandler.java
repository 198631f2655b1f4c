/*
 * Makes sure a request always gets a list. handle calls the subclass's handleInt, and when the
 * value it resolves to is null, it is replaced with a new empty DrDataList before it is sent.
 */
package com.vmware.dr.client.shared.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

/**
 * Issues shown in a summary; subclasses gather them, and a missing list is sent as an empty one.
 */
public abstract class SummaryIssuesDataHandler implements FreeRequestHandler {
   public abstract Promise<DrDataList<IssueInfo>> handleInt(DrData input, FreeRequestContext context);

   @Override
   public Promise<DrDataList<IssueInfo>> handle(DrData input, FreeRequestContext context) {
      // handleInt must return a promise, not null itself; only the value the promise resolves to
      // is checked.
      return handleInt(input, context)
            .thenApply(issues -> issues == null ? new DrDataList<IssueInfo>() : issues);
   }
}
