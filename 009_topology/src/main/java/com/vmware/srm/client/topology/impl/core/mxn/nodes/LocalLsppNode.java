package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Node around the LSPP service locator, enumerates SSOs and creates
 * nodes for corresponding VCs. Uses {@link TokenProviderImpl} created by
 * previous node in the chain{@link BootstrapNode} to initialize the SSO discovery process.
 * Incoming view will be completed with error in case if neighbour discovery finished exceptionally,
 * or on node error.
 */
public class LocalLsppNode extends BaseLsppNode {

   private final TokenProvider _tokenProvider;

   /**
    * Create node.
    * @param lsppSsos set of LSPP services with SSO service type.
    * @param tokenProvider token provider initialized for SSO discovery of given LSPPs.
    */
   LocalLsppNode(
         Set<LsppService> lsppSsos,
         TokenProvider tokenProvider
   ) {
      super(lsppSsos);

      _tokenProvider = tokenProvider;
   }

   @Override
   public Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(NodeContext context) {
      Promise<Set<? extends Node<NodeContext>>> result;
      // Both a synchronous exception and a rejected promise complete the local publisher with the
      // error, so the view does not wait forever.
      try {
         result = super.discoverNeighbours(context);
      } catch (Exception exc) {
         // complete the view with error
         context.getView().getLocalPublisher().complete(exc);
         return Promises.reject(exc);
      }
      return
            result.onError(exc -> {
                  // complete the view with error
                  context.getView().getLocalPublisher().complete(exc);
            });
   }

   // Implementation

   @Override
   protected Set<Node<NodeContext>> getNeighbours(
         List<LsppHelper.DrSite> sites,
         ServersViewImpl view,
         TokenProvider tokenProvider /* ignored */
   ) {
      Set<Node<NodeContext>> result = new HashSet<>();
      ServersViewImpl.Publisher publisher = view.getLocalPublisher();
      try {
         for (LsppHelper.DrSite site: sites) {
            // Each VC node gets its own child publisher and this node's token provider, and is
            // marked local. The tokenProvider parameter is not used.
            VcNode vcNode = new VcNode(site, publisher.createPublisher(), _tokenProvider, true);
            result.add(vcNode);
         }
      } finally {
         // The local publisher is completed even if creating a node throws. Child publishers
         // created before that point are already handed out.
         publisher.complete();
      }
      return result;
   }

   @Override
   TokenProvider getTokenProvider() {
      return _tokenProvider;
   }

   /**
    * The token provider belongs to BootstrapNode, whose dispose releases it.
    */
   @Override
   public void dispose() {
      // Do not dispose token provider, node should only dispose resources it owns.
   }
}
