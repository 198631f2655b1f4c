package com.vmware.dr.client.shared.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Issues of the objects (groups, plans) of one site. The input tells whether the site is the one
 * of the request or its paired site; the objects are listed by the request named by
 * {@link #getDispatchPath()}, which takes the DrServiceInstance of the site.
 */
@DrInputType(BooleanDrData.class)
public abstract class SrmObjectIssueDataHandler<T extends DrData> implements SrmRequestHandler {
   private static final String SI_TYPE = "DrServiceInstance";

   protected abstract String getDispatchPath();

   /** The issue of one object, or null when the object has none. */
   protected abstract Promise<IssueInfo> createIssueInfo(SrmServersView view, T item,
         boolean isLocal);

   @Override
   public Promise<DrDataList<IssueInfo>> handle(DrData input, SrmRequestContext context) {
      boolean isLocal = ((BooleanDrData) input).getValue();
      SrmServersView view = context.view();
      return TopologyUtil.getSrmServer(context, !isLocal)
            .thenCompose(srm -> context.<DrDataList<T>>dispatch(getDispatchPath(),
                  new MoRefData(SI_TYPE, SI_TYPE, srm.guid())))
            .thenCompose(items -> {
               Promise<DrDataList<IssueInfo>> result = Promises.resolve(new DrDataList<>());
               for (T item : items) {
                  result = result.thenCombine(createIssueInfo(view, item, isLocal),
                        (issues, issue) -> {
                           if (issue != null) {
                              issues.add(issue);
                           }
                           return issues;
                        });
               }
               return result;
            });
   }
}
