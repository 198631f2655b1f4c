/*
 * Narrows the generic server queries to vCenter servers; local servers are filtered by type, while
 * getVcBy casts and throws ClassCastException for any other type.
 */
package com.vmware.srm.client.topology.client.view.vc;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.ServersView;

/**
 * Readonly snapshot of VC servers in topology.
 */
public interface VcServersView extends ServersView {

   default Stream<VcServer> getLocalVcServers() {
      return getLocalServers()
         .filter(srv -> srv instanceof VcServer)
         .map(vc -> (VcServer) vc);
   }

   default Promise<VcServer> getVcBy(String guid) {
      return getServerBy(guid)
         .thenApply(VcServer.class::cast);

   }
}
