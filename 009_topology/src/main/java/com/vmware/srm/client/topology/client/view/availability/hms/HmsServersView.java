/*
 * Adds HMS-typed lookups over the extension servers view: local HMS servers, an HMS by its own
 * guid, and the single HMS attached to a VC.
 */
package com.vmware.srm.client.topology.client.view.availability.hms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;

/** A {@link ExtensionServersView} with HMS servers. */
public interface HmsServersView extends ExtensionServersView {
   default Stream<HmsServer> getLocalHmsServers() {
      return getLocalServers()
         .filter(HmsServer.class::isInstance)
         .map(HmsServer.class::cast);
   }

   default Promise<HmsServer> getHmsBy(String guid) {
      // The cast throws ClassCastException when the guid names a server that is not an HMS.
      return
         getServerBy(guid)
            .thenApply(HmsServer.class::cast);
   }

   /** Gets the HMS server of a given VC, or null if there is none. */
   default Promise<HmsServer> getHmsByVcGuid(String vcGuid) {
      return getServersFor(vcGuid)
         .filter(extSrv -> extSrv instanceof HmsServer)
         .map(srv -> (HmsServer) srv)
         .collect()
         .thenApply(
            list -> {
               // Zero matches give null, and two or more throw; for example, a VC with one HMS and
               // one other extension server resolves to that HMS.
               if (list.isEmpty()) {
                  return null;
               } else if (list.size() > 1) {
                  throw new IllegalStateException(
                     "More than 1 HMS servers found for VC: "
                        + vcGuid);
               }
               return list.iterator().next();
            });
   }

}
