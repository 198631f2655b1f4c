package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * A request handler bound to one SRM server, see {@link SrmRequestContext}.
 */
public interface SrmRequestHandler {

   /**
    * @param input of the type named by {@link DrInputType}, or null
    */
   Promise<? extends DrData> handle(DrData input, SrmRequestContext context);
}
