/*
 * Represents one federation of LsppService endpoints as a graph node, identified only by the set
 * of their ids. Discovery first checks that the subclass's token provider is logged in, then
 * queries servers through execute, which runs the query against the current service and, when one
 * exists, the next one as well. It moves on through the rotation for connection-type failures. The
 * rotation manager sits in an atomic reference, so update can swap in a suggested node's manager
 * while any execute still running notices the swap and restarts on the new manager. Subclasses
 * turn the resulting DrSites into neighbour nodes.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.core.operations.faults.ProviderNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types.LsppType;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLsppNode extends BaseNode {
   private static final Logger LOGGER = LoggerFactory.getLogger(BaseLsppNode.class);
   /**
    * Current rotation manager; update swaps it atomically, and execute re-reads it after a failure
    * to detect that swap.
    */
   private final AtomicReference<RotationManager<LsppService>> _rmRef;
   /**
    * Ids of the given services, filled only in the constructor; equality and the cached hash
    * depend on this set alone.
    */
   private final Set<String> _ssoUuids = new HashSet<>();
   private final int _hashCode;

   /**
    * A null or empty set is rejected because a rotation needs at least one service; for example,
    * services with ids a and b give the id set {a, b}.
    */
   BaseLsppNode(Set<LsppService> lsppSsos) {
      if ((lsppSsos == null) || lsppSsos.isEmpty()) {
         throw new IllegalArgumentException("lsppSsoSet");
      }
      _rmRef = new AtomicReference<>(new RotationManager<>(lsppSsos));
      for (LsppService sso : lsppSsos) {
         _ssoUuids.add(sso.getId());
      }
      _hashCode = HashUtils.getHashCode(_ssoUuids);
   }

   /**
    * Adopts the suggested node's manager unless it already equals the current one, then clears the
    * suggested node's reference in either case, so getManager on that node returns null
    * afterwards.
    */
   @Override
   public void update(Node<NodeContext> suggested, NodeContext context) {
      BaseLsppNode suggestedLspp = (BaseLsppNode) suggested;
      RotationManager<LsppService> suggestedRm = suggestedLspp._rmRef.get();
      // <<<<Consume suggested rm
      while (true) {
         RotationManager<LsppService> rm = _rmRef.get();
         if (rm.equals(suggestedRm)) {
            // Do not update rm even though it may not be the same object.
            break;
         }
         // compareAndSet fails if another thread replaced the manager after the get above; the
         // loop then re-reads the manager and compares again.
         if (_rmRef.compareAndSet(rm, suggestedRm)) {
            LOGGER.info("Changed rotationManager from '{}' to '{}'", rm, suggestedRm);
            break;
         }
      }
      suggestedLspp._rmRef.lazySet(null);
      // >>>>Consume suggested rm end
   }

   @Override
   public Promise<Set<? extends Node<NodeContext>>>
         discoverNeighbours(NodeContext context) {
      TokenProvider tokenProvider = getTokenProvider();
      // Rejects with ProviderNotAuthenticatedException before any service is contacted when the
      // provider is not logged in.
      return tokenProvider.isLoggedIn().<Set<? extends Node<NodeContext>>> thenCompose(loggedIn -> {
         if (!loggedIn) {
            return Promises.reject(new ProviderNotAuthenticatedException(tokenProvider));
         }
         return execute(BaseLsppNode::queryServices)
               .<Set<? extends Node<NodeContext>>> thenApply(map -> {
                  List<LsppHelper.DrSite> sites = LsppHelper.createDrSites(map);
                  LOGGER.debug("Lspp node '{}' - DrSites '{}'", this, sites);
                  return getNeighbours(sites, context.getView(), getTokenProvider());
               });
      });
   }

   protected abstract Set<Node<NodeContext>> getNeighbours(List<LsppHelper.DrSite> sites,
         ServersViewImpl view, TokenProvider tokenProvider);

   abstract TokenProvider getTokenProvider();

   /**
    * Returns null once this node has been consumed as the suggestion in another node's update.
    */
   public final RotationManager<LsppService> getManager() {
      return _rmRef.get();
   }

   @Override
   public String toString() {
      Map<String, Object> members = new HashMap<>();

      members.put("_rotationManager", getManager());

      // Uses the identity hash rather than the id-based hash, so two equal nodes still print
      // distinct names.
      String instanceName = getClass().getName() + "@"
            + Integer.toHexString(System.identityHashCode(this));
      return StringUtils.getToStringValue(instanceName, members);
   }

   @Override
   public int hashCode() {
      return _hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!(obj instanceof BaseLsppNode)) {
         return false;
      }
      BaseLsppNode other = (BaseLsppNode) obj;
      // Rotation state is ignored, so nodes with the same ids but different managers compare
      // equal.
      return HashUtils.areEqual(_ssoUuids, other._ssoUuids);
   }

   /**
    * Builds a negotiator for the service's admin endpoint that trusts only that endpoint's
    * certificates; checked trust-store or URI errors are rethrown unchecked.
    */
   public static LsppNegotiator createNegotiator(LsppService lspp) {
      Validate.notNull(lspp, "lspp");
      LsppServiceEndpoint ep = SsoUtils.getAdminEndpoint(lspp);
      KeyStore store;
      try {
         store = CertificateUtils.createTrustStore(ep.getCertificates());
      } catch (GeneralSecurityException | IOException e) {
         throw Exceptions.getRuntimeException(e);
      }
      URI lsppUrl;
      try {
         lsppUrl = Config.createLsppUrl(ep.url.getHost(), ep.url.getPort());
      } catch (URISyntaxException e) {
         throw Exceptions.getRuntimeException(e);
      }
      return new LsppNegotiator(lsppUrl, null, store);
   }

   /**
    * Lists Vc, Spbm, Is, Srm and Hms servers; the negotiator is closed at once on a synchronous
    * failure.
    */
   private static Promise<Map<LsppType, Set<LsppService>>> queryServices(LsppService lspp) {
      LsppNegotiator ln = createNegotiator(lspp);
      Promise<Map<LsppType, Set<LsppService>>> result;
      try {
         result = LsppHelper.listServers(
               ln, LsppType.Vc, LsppType.Spbm, LsppType.Is, LsppType.Srm, LsppType.Hms);
      } catch (Exception exc) {
         LOGGER.error("Failed to list servers for {}", lspp, exc);
         ln.close();
         return Promises.reject(exc);
      }
      // materialize turns either outcome into a success, as execute relies on, so the negotiator
      // is closed once the listing settles, whether it resolved or failed.
      result.materialize().onSuccess(unused -> {
         ln.close();
      });
      return result;
   }

   private static boolean shouldRotate(Exception exc) {
      // Checked first, so an SslException is never retried even if it also matches one of the
      // connection types below.
      if (exc instanceof SslException) {
         return false;
      }

      return (exc instanceof ConnectionException)
            || (exc instanceof TransportProtocolException)
            || (exc instanceof UnexpectedStatusCodeException)
            || (exc instanceof ServerCommunicationException);
   }

   /**
    * Starts a fresh rotation from whatever manager is current at call time.
    */
   protected final <T> Promise<T> execute(Function<LsppService, Promise<T>> queryOp) {
      RotationManager<LsppService> rm = getManager();
      return execute(rm, rm.create(), queryOp);
   }

   /**
    * With services A, B, C, D and A current, A and B are queried together through anyOf. On a
    * retryable failure, shift moves the rotation on by two and the call repeats. When shift
    * reports false, the error is returned. With a single service, next is null and there is no
    * retry.
    */
   protected <T> Promise<T> execute(RotationManager<LsppService> rm,
         RotationManager.Rotation<LsppService> rotation,
         Function<LsppService, Promise<T>> queryOp) {
      LsppService current = rotation.getCurrent();
      LsppService next = rotation.peekNext();
      Promise<T> promise;
      if (next == null) {
         promise = queryOp.apply(current);
      } else {
         promise = Promises.anyOf(
               queryOp.apply(current),
               queryOp.apply(next));
      }
      return promise.materialize().thenCompose(pr -> {
         if (pr.isSuccessful()) {
            return Promises.resolve(pr.getResult());
         }
         // If update replaced the manager while this call ran, the query restarts on a new
         // rotation of the new manager, whatever the error was.
         RotationManager<LsppService> currentManager = getManager();
         if (!rm.equals(currentManager)) {
            return execute(currentManager, currentManager.create(), queryOp);
         }
         Exception cause = pr.getError();
         // Requires next to be non-null, so a rotation that only had one service left is not
         // shifted again.
         if (shouldRotate(cause) && (next != null) && RotationManager.shift(rotation, 2)) {
            return execute(rm, rotation, queryOp);
         }
         return Promises.reject(cause);
      });
   }
}
