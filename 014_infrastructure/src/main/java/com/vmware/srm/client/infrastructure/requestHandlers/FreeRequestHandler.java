package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * A request handler not bound to a particular SRM server.
 */
public interface FreeRequestHandler {

   /**
    * @param input of the type named by {@link DrInputType}, or null
    */
   Promise<? extends DrData> handle(DrData input, FreeRequestContext context);
}
