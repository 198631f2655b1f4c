/*
 * Narrows the extension-server queries to SRM servers; the stream methods drop non-SRM entries by
 * type check before casting.
 */
package com.vmware.srm.client.topology.client.view.availability.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;

/**
 * Readonly snapshot of SRM servers in topology.
 */
public interface SrmServersView extends ExtensionServersView {

   default Stream<SrmServer> getLocalSrmServers() {
      return getLocalServers()
         .filter(srv -> srv instanceof SrmServer)
         .map(srm -> (SrmServer) srm);
   }

   /**
    * Not filtered like the streams: a non-SRM server under this guid makes the cast throw
    * ClassCastException, while a null result passes through.
    */
   default Promise<SrmServer> getSrmBy(String guid) {
      return getServerBy(guid)
         .thenApply(SrmServer.class::cast);
   }

   default Stream<SrmServer> getSrmsFor(String vcGuid) {
      return getServersFor(vcGuid)
         .filter(extSrv -> extSrv instanceof SrmServer)
         .map(srv -> (SrmServer) srv);
   }
}
