/*
 * Reports, as a BooleanDrData, the result of ConnectivityUtil.getRemoteSiteConnected for the site
 * MoRefData in the request, looked up through the context's SrmServersView.
 */
package com.vmware.srm.client.sites.common;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class RemoteSrmConnectedDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {

      // thenApply wraps the plain boolean so the handler returns a DrData; a rejected connectivity
      // promise passes through rather than turning into false.
      return ConnectivityUtil.getRemoteSiteConnected((MoRefData) input, ((SrmServersView) context.view()))
            .thenApply(BooleanDrData::new);
   }
}
