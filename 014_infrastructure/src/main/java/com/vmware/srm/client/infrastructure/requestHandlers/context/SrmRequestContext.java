package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Context of a request addressed to one SRM server, the "local" site of the request.
 */
public interface SrmRequestContext extends DrRequestContext<SrmServersView> {

   /** The SRM server the request is addressed to. */
   <S extends SrmServer> S extServer();

   /** The pair of {@link #extServer()}, null when it is not paired. */
   <P extends SrmPairSetup> P pairSetup();
}
