/*
 * Extends the VC view with lookups of the extension servers attached to a VC, plus an exception
 * that records per-pairing failures when a server lookup by guid fails. getServersFor resolves the
 * VC by guid, then scans either the local or all servers, keeping extension servers tied to that
 * VC.
 */
package com.vmware.srm.client.topology.client.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.srm.client.topology.impl.utils.L10N;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A {@link VcServersView} extension for solutions which uses pairing. */
public interface ExtensionServersView extends VcServersView {

   /** {@inheritDoc} */
   @Override
   <T extends Server<?>> Promise<T> getServerBy(String serverGuid);

   /** Gets the extension servers of the given VC. */
   default Stream<ExtensionServer<?>> getServersFor(String vcGuid) {
      return Streams.from(getVcBy(vcGuid))
         .flatMap(
            vc -> {
               // A local VC is looked up among the local servers only.
               Stream<Server<?>> servers = getAllServers();
               if (vc.isLocal()) {
                  servers = getLocalServers();
               }
               // The match uses identity (==) on vc(), so a server counts only if it holds the
               // very VcServer object that getVcBy resolved.
               return servers.filter(srv -> srv instanceof ExtensionServer)
                  .filter(srv -> ((ExtensionServer<?>) srv).vc() == vc)
                  .map(srv -> (ExtensionServer<?>) srv);
            });
   }

   /**
    * Carries, for one server guid, the failure of each PairSetup tried while resolving it; the
    * message is localized from the guid alone.
    */
   @SuppressWarnings("serial")
   class ServerByPairSetupException extends Topology.TopologyException {
      private final String _serverGuid;
      private final Map<PairSetup<?>, Exception> _pairSetupByCause;

      public ServerByPairSetupException(String serverGuid, Map<PairSetup<?>, Exception> pairSetupByCause) {
         super(L10N.localize("serverForGuidFailed", serverGuid));
         _serverGuid = serverGuid;
         // The map is copied, so later changes to the caller's map do not alter this exception.
         _pairSetupByCause = new HashMap<>(pairSetupByCause);
      }

      public String getServerGuid() {
         return _serverGuid;
      }

      public Set<PairSetup<?>> getPairSetups() {
         // The view is read-only, so callers cannot remove entries through it.
         return Collections.unmodifiableSet(_pairSetupByCause.keySet());
      }

      /**
       * Returns null for a PairSetup that has no recorded failure.
       */
      public Exception getCause(PairSetup<?> ps) {
         return _pairSetupByCause.get(ps);
      }
   }
}
