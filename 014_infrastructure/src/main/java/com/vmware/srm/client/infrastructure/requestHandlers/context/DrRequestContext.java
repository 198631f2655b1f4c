package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.ServersView;

/**
 * What every request context offers: the user's topology view and calls to other handlers.
 *
 * @param <V> the type of the view
 */
public interface DrRequestContext<V extends ServersView> {

   /** The topology view of the logged-in user. */
   <T extends V> T view();

   /**
    * Runs the handler registered under requestName in this context.
    *
    * @param input the handler's input, may be null
    */
   <T extends DrData> Promise<T> dispatch(String requestName, DrData input);
}
