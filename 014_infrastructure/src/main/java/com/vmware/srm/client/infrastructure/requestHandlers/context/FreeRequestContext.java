package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Context of a request not bound to a particular SRM server.
 */
public interface FreeRequestContext extends DrRequestContext<SrmServersView> {
}
