/*
 * Starts discovery from a fixed LSPP url and thumbprint. The constructor sets up a negotiator and
 * a token provider whose federation STS uses this node as its source of SSO rotation.
 * discoverNeighbours lists the SSO services. A listing failure completes the view's local
 * publisher and initializes the local token provider with the cause, then goes on with an empty
 * SSO map. The SSO set then goes to the consistency watcher. If the watcher accepts it, the set is
 * stored and one LocalLsppNode is returned; if not, the view is completed with a
 * federation-changed error and the result is empty.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.FederationStsProxy;
import com.vmware.srm.client.topology.impl.sso.LsppRotationManagerProvider;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.Validate;

/**
 * First node in the chain. Starts SSO discovery based on fixed LSPP instance url and thumbprint
 * and returns a local LSPP node as a neighbour.
 * Neighbours will get an initialized local token provider after local discovery is finished successfully.
 * In case of errors in local discovery node will propagate given cause to view completion.
 */
public class BootstrapNode extends BaseNode implements LsppConsistencyWatcher.LsppSupplier, LsppRotationManagerProvider {
   // Constructor arguments
   /** LSPP negotiator. Used to list SSO for the given LSPP. */
   private final LsppNegotiator _ln;

   // Node state
   /** Token provider to use. */
   private final TokenProviderImpl _tokenProvider;
   /** SSOs for the given LSPP. */
   private volatile Set<LsppService> _ssos = null;

   /**
    * The thumbprint is not validated and may be null.
    */
   public BootstrapNode(URI lsppUrl, String lsppThumbprint, X509Certificate certificate, PrivateKey privateKey) {
      Validate.notNull(lsppUrl, "lsppUrl");
      Validate.notNull(certificate, "certificate");
      Validate.notNull(privateKey, "privateKey");

      _ln = new LsppNegotiator(lsppUrl, lsppThumbprint, null);
      _tokenProvider = new TokenProviderImpl();
      // This node is handed to the STS as its rotation manager provider, so the STS later reads
      // the SSOs stored by discovery.
      _tokenProvider.setSts(FederationStsProxy.create(
            /* LsppRotationManagerProvider */ this,
            certificate,
            privateKey));
   }

   @Override
   public Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(NodeContext context) {
      return LsppHelper
            .listServers(_ln, Types.LsppType.Sso)
            .materialize()
            .thenCompose(pr -> {
               // A successful listing passes its map straight on to the consistency check.
               if (pr.isSuccessful()) {
                  return Promises.resolve(pr.getResult());
               }
               // On failure, the view is completed with the cause and the token provider is
               // initialized with that same cause. An empty map then flows into the next step.
               Exception cause = pr.getError();
               completeView(context.getView(), cause);
               return context
                     .initLocalTokenProvider(_tokenProvider, cause)
                     .thenApply(unused -> Collections.<Types.LsppType, Set<LsppService>>emptyMap());
            })
            .thenCompose(ssoMap-> {
               // A map without an Sso entry, as after a failure, gives an empty set.
               Set<LsppService> ssos =
                     ssoMap.getOrDefault(Types.LsppType.Sso, Collections.emptySet());
               // Check federation consistency
               LsppConsistencyWatcher watcher = context.getLsppConsistencyWatcher();
               // The SSO set is kept only when the watcher accepts it for this supplier. The token
               // provider is then initialized without an error before the single LocalLsppNode is
               // created.
               if (watcher.tryAdd(ssos, this)) {
                  _ssos = ssos;
                  return context
                        .initLocalTokenProvider(_tokenProvider, null)
                        .thenApply(unused -> Collections.singleton(new LocalLsppNode(ssos, _tokenProvider)));
               } else {
                  // A rejected set is treated as a changed federation for this LSPP url. Both the
                  // view and the token provider receive that exception.
                  RuntimeException federationChanged =
                        new LsppConsistencyWatcher.LsppFederationChangedException(getLsppUrl());
                  completeView(context.getView(), federationChanged);
                  return context
                        .initLocalTokenProvider(_tokenProvider, federationChanged)
                        .thenApply(unused -> Collections.emptySet());
               }
            });
   }

   @Override
   public RotationManager<LsppService> getManager() {
      // A new manager on each call, built over the current SSO set. Before a successful discovery
      // that set is still null.
      return new RotationManager<LsppService>(_ssos);
   }

   @Override
   public URI getLsppUrl() {
      return _ln.getUrl();
   }

   @Override
   public void dispose() {
      // Closing and disposing run on the shared scheduled executor, so dispose returns without
      // waiting for them.
      ExecutorService exec = Utils.getScheduledExecutor();
      exec.execute(()-> {
         _ln.close();
         _tokenProvider.dispose();
      });
   }

   private void completeView(ServersViewImpl view, Exception exc) {
      // Completes the view's local publisher with the given error.
      view.getLocalPublisher().complete(exc);
   }
}
