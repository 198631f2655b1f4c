/*
 * Owns one LsppNegotiator built from the lookup-service URL and thumbprint: queries go through it
 * by the vmodl type of the requested kind, and dispose closes it.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;

import java.net.URI;
import java.util.Collection;

/** Looks registrations up in a lookup service. */
public class LsppQuery {

   private final LsppNegotiator _negotiator;

   public LsppQuery(URI lsppUrl, String thumbprint) {
      _negotiator = new LsppNegotiator(lsppUrl, thumbprint);
   }

   /** The registrations of that type. */
   public Promise<Collection<LsppService>> query(Types.LsppType type) {
      // The identity mapping leaves the registrations unchanged and yields a promise of the
      // declared Collection type.
      return _negotiator.query(type.getVmodlType()).thenApply(services -> services);
   }

   public void dispose() {
      _negotiator.close();
   }
}
