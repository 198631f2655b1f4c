/*
 * Answers a request carrying a site MoRefData with the SRM connection data that
 * ConnectivityUtil.getSrmConnectedData resolves through the request's SrmServersView. The promise
 * is returned unchanged, so a failed lookup rejects the request.
 */
package com.vmware.srm.client.sites.common;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class ConnectivityDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // Relies on @DrInputType routing only MoRefData here; another payload type would raise
      // ClassCastException.
      MoRefData moref = (MoRefData) input;

      return ConnectivityUtil.getSrmConnectedData(moref, (SrmServersView) context.view());
   }
}
