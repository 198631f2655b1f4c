/*
 * Finds the vCenter from the guid given as input, reads its name and turns its certificate checks
 * into issues through IssuesUtils. The name is read through materialize, so a failed read falls
 * back to the host of the vCenter URL instead of failing the request. The issues point to a
 * ServiceInstance reference built from the same guid.
 */
package com.vmware.dr.client.shared.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.utils.IssuesUtils;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;

/**
 * Certificate issues of the vCenter whose guid is the input, on its ServiceInstance and named
 * after it (or after its host when the name cannot be read).
 */
@DrInputType(StringDrData.class)
public class VcCertificateIssuesDataHandler implements FreeRequestHandler {
   private static final String SI_TYPE = "ServiceInstance";

   @Override
   public Promise<DrDataList<IssueInfo>> handle(DrData input, FreeRequestContext context) {
      String vcGuid = ((StringDrData) input).getValue();
      VcServersView view = context.view();
      // Each certificate that is not valid yields one IssueInfo. A null certificate list gives an
      // empty DrDataList, because IssuesUtils returns an empty list for null.
      return view.getVcBy(vcGuid).thenCompose(vc -> vc.getName().materialize()
            .thenApply(name -> new DrDataList<>(IssuesUtils.getCertificateIssues(
                  vc.certificateIssues(), new MoRefData(SI_TYPE, SI_TYPE, vcGuid),
                  name.isSuccessful() ? name.getResult() : vc.url().getHost()))));
   }
}
