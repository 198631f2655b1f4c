package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;

/** Login state of the user on the servers of the topology. */
public class AuthenticationUtils {

   /**
    * Resolves with {@link SrmConnectedData#isAuthenticated()} telling whether the user is logged
    * in to the server; a server that cannot be reached counts as not logged in.
    */
   public static Promise<SrmConnectedData> checkLoginRequired(DrRequestContext<?> context,
         String serverGuid) {
      ServersView view = context.view();
      return view.getServerBy(serverGuid).thenCompose(Server::getStatus).materialize()
            .thenApply(status -> new SrmConnectedData(
                  status.isSuccessful() && status.getResult() == Server.Status.ok, false));
   }
}
