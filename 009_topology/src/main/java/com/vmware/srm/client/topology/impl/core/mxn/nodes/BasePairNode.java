/*
 * Represents one pairing between a local server and a remote peer, identified by the peer's LSPP
 * URL and thumbprint and the two server GUIDs. When the node is added or updated, it builds a pair
 * setup from the transient server and pair info, stores it in its nested context under a fixed key
 * and completes the publisher with it. Discovery lists Sso services at the peer URL, registers
 * them with the consistency watcher and returns one RemoteLsppNode. When that neighbour is added
 * or updated, its token provider's login state completes the pair setup with a remote login
 * supplier. Any discovery failure completes the pair setup with the error instead.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.LsppConsistencyWatcher.LsppFederationChangedException;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.LsppConsistencyWatcher.LsppSupplier;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.NodeContext.NestedContext;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.PairSetupPublisher;
import com.vmware.srm.client.topology.impl.core.operations.faults.ProviderNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types.LsppType;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.ExtensionServerImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl.RemoteLoginSupplier;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePairNode<T extends ExtensionServerImpl, S extends PairSetupImpl<?>, P>
      extends BaseNode implements LsppSupplier {
   private static final String PAIR_SETUP_KEY = "BasePairNode.PairSetup";
   private static final Logger LOGGER = LoggerFactory.getLogger(BasePairNode.class);
   private final URI _pairLsppUrl;
   private final String _pairLsppThumbprint;
   private final String _serverGuid;
   private final String _pairServerGuid;
   private final int _hashCode;
   /**
    * Created on the first discovery, then reused until dispose closes it.
    */
   private volatile LsppNegotiator _lsppNegotiator;
   /**
    * Transient server object used to create the pair setup;
    * cleared once the pair setup has been added.
    */
   private volatile T _server;
   /**
    * Transient pair info used to create the pair setup;
    * cleared once the pair setup has been added.
    */
   private volatile P _pairInfo;
   /**
    * Receives the pair setup or the failure exactly once; cleared after addPairSetup.
    */
   private volatile PairSetupPublisher<S> _publisher;

   BasePairNode(
         URI pairLsppUrl,
         String pairLsppThumbprint,
         String serverGuid,
         String pairServerGuid,
         T server,
         P pairInfo,
         PairSetupPublisher<S> publisher) {
      _pairLsppUrl = pairLsppUrl;
      _pairLsppThumbprint = pairLsppThumbprint;
      _serverGuid = serverGuid;
      _pairServerGuid = pairServerGuid;
      // The hash covers only the four identity values, so server, pair info and publisher play no
      // part in equality.
      _hashCode = HashUtils.getHashCode(
            _pairLsppUrl, _pairLsppThumbprint, _serverGuid, _pairServerGuid);
      _server = server;
      _pairInfo = pairInfo;
      _publisher = publisher;
   }

   @Override
   public int hashCode() {
      return _hashCode;
   }

   @SuppressWarnings("rawtypes")
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!(obj instanceof BasePairNode)) {
         return false;
      }
      BasePairNode<T, S, P> other = (BasePairNode) obj;
      return HashUtils.areEqual(_pairLsppUrl, other._pairLsppUrl)
            && HashUtils.areEqual(_pairLsppThumbprint, other._pairLsppThumbprint)
            && HashUtils.areEqual(_serverGuid, other._serverGuid)
            && HashUtils.areEqual(_pairServerGuid, other._pairServerGuid);
   }

   @Override
   public String toString() {
      Map<String, Object> members = new HashMap<>();

      members.put("_pairLsppUrl", _pairLsppUrl);
      members.put("_pairLsppThumbprint", _pairLsppThumbprint);
      members.put("_serverGuid", _serverGuid);
      members.put("_pairServerGuid", _pairServerGuid);

      String instanceName = getClass().getName() + "@"
            + Integer.toHexString(System.identityHashCode(this));
      return StringUtils.getToStringValue(instanceName, members);
   }

   @Override
   public final void added(NodeContext context) {
      addPairSetup(this, context);
   }

   protected abstract S createPairSetup(
         NodeContext context,
         ServersViewImpl view,
         T server,
         P pairInfo);

   @Override
   @SuppressWarnings("rawtypes")
   public void update(Node<NodeContext> suggested, NodeContext context) {
      BasePairNode<T, S, P> suggestedPair = (BasePairNode) suggested;
      // The data comes from the suggested node, but the key is this node's context. If a pair
      // setup is already stored there, as after added, the suggested node's publisher receives a
      // RuntimeException instead.
      addPairSetup(suggestedPair, context);
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   private void addPairSetup(BasePairNode<T, S, P> pairNode,
         NodeContext context) {
      NestedContext nodeContext = context.getNodeContext(this);
      // The setup is built before the key is checked; when the key is already taken, the new setup
      // is dropped and only the error is published.
      S ps = createPairSetup(
            context,
            context.getView(),
            pairNode._server,
            pairNode._pairInfo);
      if (nodeContext.putIfAbsent(PAIR_SETUP_KEY, ps) == null) {
         pairNode._publisher.complete(ps);
      } else {
         LOGGER.error("Failed to add PairSetup for {}", this);
         pairNode._publisher.complete(
               new RuntimeException("PairSetup for " + this + " already added"));
      }
      // We should help GC to reclaim the relevant fields.
      pairNode._server = null;
      pairNode._pairInfo = null;
      pairNode._publisher = null;
   }

   @Override
   public Promise<Set<? extends Node<NodeContext>>>
         discoverNeighbours(NodeContext context) {
      @SuppressWarnings("unchecked")
      S ps = (S) context.getNodeContext(this).get(PAIR_SETUP_KEY);
      // No stored setup means added has not stored one yet, so no neighbours are reported and
      // nothing is queried.
      if (ps == null) {
         return Promises.resolve(Collections.emptySet());
      }
      LsppConsistencyWatcher watcher = context.getLsppConsistencyWatcher();

      if (_lsppNegotiator == null) {
         _lsppNegotiator = new LsppNegotiator(_pairLsppUrl, _pairLsppThumbprint, null);
      }
      Promise<Set<? extends Node<NodeContext>>> result;
      // Synchronous throws are handled like asynchronous failures: the pair setup is completed
      // with a rejection and the caller receives one too.
      try {
         result = discoverNeighbours(_lsppNegotiator, watcher);
      } catch (Exception exc) {
         LOGGER.warn("Failed to discover neighbours for {}", this, exc);
         ps.complete(Promises.<RemoteLoginSupplier> reject(exc));
         return Promises.reject(exc);
      }
      result.onError(exc -> {
         ps.complete(Promises.<RemoteLoginSupplier> reject(exc));
      });
      return result;
   }

   private Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(
         final LsppNegotiator ln, final LsppConsistencyWatcher watcher) {
      return LsppHelper.listServers(ln, LsppType.Sso)
            .<Set<? extends Node<NodeContext>>> thenApply(ssoMap -> {
               // A listing with no Sso entry gives an empty set rather than null.
               Set<LsppService> ssos = ssoMap.getOrDefault(LsppType.Sso, Collections.emptySet());
               // If the watcher refuses these services, the exception thrown inside thenApply
               // rejects the result, and onError in the caller forwards that rejection to the pair
               // setup.
               if (watcher.tryAdd(ssos, this)) {
                  return Collections.singleton(new RemoteLsppNode(ssos));
               } else {
                  throw new LsppFederationChangedException(getLsppUrl());
               }
            });
   }

   @Override
   public final void neighbourAdded(Node<NodeContext> neighbour, NodeContext context) {
      processNeighbour(neighbour, context);
   }

   @Override
   public final void neighbourUpdated(Node<NodeContext> neighbour, NodeContext context) {
      processNeighbour(neighbour, context);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private void processNeighbour(Node<NodeContext> neighbour, NodeContext context) {
      S ps = (S) context.getNodeContext(this).get(PAIR_SETUP_KEY);
      if (ps == null) {
         LOGGER.error("No PairSetup for {}", this);
         return;
      }
      // Casts the neighbour to BaseLsppNode to reach its token provider.
      BaseLsppNode lsppNode = (BaseLsppNode) neighbour;
      TokenProvider tp = lsppNode.getTokenProvider();
      Promise<RemoteLoginSupplier> rlsPromise = tp.isLoggedIn()
            .thenCompose(isLoggedIn -> {
               if (!isLoggedIn) {
                  return Promises.<RemoteLoginSupplier> reject(new ProviderNotAuthenticatedException(tp));
               }
               return Promises.<RemoteLoginSupplier> resolve(getRemoteLoginSupplier(ps, tp));
            });
      // The setup receives a rejection with ProviderNotAuthenticatedException when the neighbour's
      // provider is not logged in, and otherwise the subclass's supplier.
      ps.complete(rlsPromise);
   }

   protected abstract RemoteLoginSupplier getRemoteLoginSupplier(S pairSetup, TokenProvider tp);

   @Override
   public void neighbourRemoved(Node<NodeContext> neighbour, NodeContext context) {
   }

   @Override
   public void removed() {
   }

   @Override
   public void dispose() {
      // Reads the field before nulling it, so a later discovery creates a new negotiator instead
      // of reusing a closed one.
      LsppNegotiator ln = _lsppNegotiator;
      _lsppNegotiator = null;
      if (ln != null) {
         ln.close();
      }
   }

   @Override
   public URI getLsppUrl() {
      // The same URL goes into the LsppFederationChangedException thrown when the watcher refuses
      // this node's services.
      return _pairLsppUrl;
   }
}
