package com.vmware.srm.client.infrastructure.websockets.requesthandlers;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.ServersView;

/**
 * A handler serving a web socket: it pushes the items of its stream to the client, which steers
 * it by signals.
 *
 * @param <I> the input type, see {@code DrInputType}
 * @param <V> the type of the topology view
 */
public interface DrWsRequestHandler<I extends DrData, V extends ServersView> {

   /** Sent by the client. */
   enum Signal {
      Start,
      Stop
   }

   /**
    * @param control the client's signals; it completes when the socket closes
    */
   Stream<? extends DrData> handle(I input, V view, Stream<Signal> control);
}
