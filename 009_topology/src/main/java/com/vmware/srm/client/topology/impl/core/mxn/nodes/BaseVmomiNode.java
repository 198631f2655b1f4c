/*
 * Wraps one LSPP service registration that has a VMOMI endpoint as a topology node. The
 * constructor picks the endpoint of the given type and fixes a hash from the registration. The
 * engine's added or update call then moves a pending publisher into this node's nested context
 * under a single key. discoverNeighbours reads that publisher back and builds the service once,
 * using a trust store from the endpoint certificates. It has the subclass create the server,
 * publishes it and hands neighbour discovery to the subclass. dispose drops the service and
 * disposes it.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base type for nodes which are VMOMI extensions.
 */
abstract class BaseVmomiNode<T extends VmomiServiceImpl<?, ?>, P extends Server<?>> extends BaseNode {
   private final static Logger LOGGER = LoggerFactory.getLogger(BaseVmomiNode.class);

   // Key in node context, we need system to manage publisher life cycle
   private final static String PUBLISHER_KEY = BaseVmomiNode.class.getSimpleName() + ".Publisher";

   // Constructor parameters
   /** Raw LSPP service registration */
   private final LsppService _serverRegistration;

   /** VMOMI endpoint for server. */
   private final LsppServiceEndpoint _vmomiEp;

   /**
    * Passed to createService when the service is built, and compared in equals.
    */
   private final TokenProvider _tokenProvider;

   /** If the server is local or remote. */
   private final boolean _local;

   // Node state
   /** Hash code built of registration fields (to reuse always the same hash code. */
   private final int _hashCode;

   /** Service handle, instantiated and managed by the node. */
   private volatile T _service;

   /** Pairs publisher, provided to the node at instantiation. */
   private volatile ServersViewImpl.Publisher _publisher;

   /**
    * The publisher is not validated, so it may be null. A registration without an endpoint of
    * vmomiEpType fails with IllegalArgumentException after the error is logged.
    */
   BaseVmomiNode(LsppService serverRegistration, String vmomiEpType, TokenProvider tokenProvider, boolean local,
                 ServersViewImpl.Publisher publisher) {
      Validate.notNull(serverRegistration, "serviceRegistration");
      Validate.notNull(tokenProvider, "tokenProvider");

      LsppServiceEndpoint vmomiEp = LsppHelper.getVmomiEndpoint(serverRegistration, vmomiEpType);
      if (vmomiEp == null) {
         LOGGER.error("No vmomi endpoint in registration '{}'", serverRegistration);
         throw new IllegalArgumentException("vmomiEp");
      }

      _vmomiEp = vmomiEp;
      _serverRegistration = serverRegistration;
      _tokenProvider = tokenProvider;
      _local = local;

      // Computed once, from the registration alone. This matches equals, because any two equal
      // nodes have equal registrations and so equal hashes.
      _hashCode = HashUtils.getHashCode(serverRegistration);

      _publisher = publisher;
   }

   // Java services

   @Override
   public final int hashCode() {
      return _hashCode;
   }

   @Override
   public final boolean equals(Object obj) {
      // Two nodes are equal when their registrations and token providers match. The local flag and
      // the publisher are ignored, so nodes that differ only in those count as the same node.
      if (this == obj) return true;
      if (obj == null) return false;

      if (!(obj instanceof BaseVmomiNode<?, ?>)) return false;
      BaseVmomiNode<?, ?> other = (BaseVmomiNode<?, ?>)obj;

      return HashUtils.areEqual(_serverRegistration, other._serverRegistration)
            && HashUtils.areEqual(_tokenProvider, other._tokenProvider);
   }

   @Override
   public String toString() {
      // Shows only the local flag and the registration. The identity hash added below tells apart
      // instances that are equal.
      Map<String, Object> members = new HashMap<String, Object>();
      members.put("_local", _local);
      members.put("_serverRegistration", _serverRegistration);

      String instanceName = this.getClass().getName()
            + "@" + Integer.toHexString(System.identityHashCode(this));

      return StringUtils.getToStringValue(instanceName, members);
   }

   // Node API

   @Override
   public final void added(NodeContext context) {
      // The first publisher stored for this node wins. If one is already there, this node's own
      // publisher is completed so it is not left open, and the subclass hook is not called.
      NodeContext.NestedContext nodeContext = context.getNodeContext(this);
      Object prev = nodeContext.putIfAbsent(PUBLISHER_KEY, _publisher);
      if (prev == null) {
         added(context, nodeContext);
      } else {
         LOGGER.warn("Publisher already added for {}.", this);
         _publisher.complete();
      }
      // Dropped so the context entry is the only place the publisher is kept.
      _publisher = null;
   }

   /**
    * Hook for subclasses, called only when this node's publisher was the one stored.
    */
   protected void added(NodeContext context, NodeContext.NestedContext nodeContext) {

   }

   @Override
   public final void update(Node<NodeContext> suggested, NodeContext context) {
      // Unchecked cast: the engine must pass a suggested node of the same generic shape. The
      // suggested node's publisher is the one moved into this node's context.
      @SuppressWarnings("unchecked")
      BaseVmomiNode<T, P> suggestedVmomi = (BaseVmomiNode<T, P>)suggested;
      NodeContext.NestedContext nodeContext = context.getNodeContext(this);
      Object prev = nodeContext.putIfAbsent(PUBLISHER_KEY, suggestedVmomi._publisher);
      if (prev == null) {
         LOGGER.trace("Updated 'Publisher' for '{}' from '{}'", this, suggestedVmomi);
         update(suggested, context, nodeContext);
      } else {
         LOGGER.error("Publisher already updated for {}.", this);
         suggestedVmomi._publisher.complete();
      }
      // The suggested node gives up its publisher whether or not it was stored, so it cannot be
      // completed a second time through that node.
      suggestedVmomi._publisher = null;
   }

   protected void update(Node<NodeContext> suggested, NodeContext context, NodeContext.NestedContext nodeContext) {

   }

   @Override
   public void neighbourAdded(Node<NodeContext> neighbour, NodeContext context) {
   }

   @Override
   public void neighbourRemoved(Node<NodeContext> neighbour, NodeContext context) {
   }

   @Override
   public void neighbourUpdated(Node<NodeContext> neighbour, NodeContext context) {
   }

   @Override
   public void removed() {
      // Removal only releases the service, through dispose.
      dispose();
   }

   @Override
   public void dispose() {
      // The field is cleared before disposing, so a later discoverNeighbours builds a fresh
      // service instead of reusing the disposed one.
      VmomiServiceImpl<?, ?> service = _service;
      _service = null;

      if (service != null) {
         service.dispose();
      }
   }

   @Override
   public final Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(NodeContext context) {
      NodeContext.NestedContext nodeContext = context.getNodeContext(this);
      ServersViewImpl.Publisher publisher = (ServersViewImpl.Publisher) nodeContext.get(PUBLISHER_KEY);
      // With no stored publisher, discovery resolves to an empty set rather than failing.
      if (publisher == null) {
         LOGGER.error("No publisher for {}", this);
         return Promises.resolve(Collections.emptySet());
      }
      try {
         // Create service
         if (_service == null) {
            // The trust store holds only the endpoint's own certificates. A failure to build it
            // rejects the promise, and the finally block still completes the publisher.
            KeyStore store;
            try {
               store = CertificateUtils.createTrustStore(_vmomiEp.getCertificates());
            } catch(GeneralSecurityException | IOException e) {
               return Promises.reject(e);
            }
            _service = createService(_vmomiEp.url, store, _tokenProvider);
         }

         // Create server
         P server = createServer(
               context, context.getView(),
               _service,
               _serverRegistration,
               _vmomiEp,
               collectCertificateIssues(_vmomiEp.getCertificates()));
         // Touch the status to force online detection
         server.getStatus();

         // The server is published before neighbour discovery, so the subclass can build neighbour
         // nodes around a published server.
         publisher.publish(server);

         // Discover related servers
         return discoverNeighbours(publisher, _service, server);
      } finally {
         // Runs as soon as the neighbour promise is returned, not when it settles. It also runs
         // after a rejection or a thrown exception.
         publisher.complete();
      }
   }

   /**
    * Keeps one entry for each certificate whose status is not Valid. For example, three
    * certificates of which one is not Valid give a one-entry list; all Valid give an empty list.
    */
   private List<CertificateValidityInfo> collectCertificateIssues(
         Set<X509Certificate> certificates
   ) {
      return certificates.stream()
            .map(CertificateValidityInfo::new)
            .filter(certInfo -> certInfo.getStatus() != CertificateValidityInfo.Status.Valid)
            .collect(Collectors.toList());
   }

   // Implementation

   LsppService getServerReg() {
      return _serverRegistration;
   }

   /**
    * Null before the first discovery and after dispose.
    */
   protected T getService() {
      return _service;
   }

   protected TokenProvider getTokenProvider() {
      return _tokenProvider;
   }

   /** Return if the node representing local or remote server. */
   protected boolean isLocal() {
      return _local;
   }

   // Abstract methods
   abstract T createService(URI url, KeyStore ks, TokenProvider tp);

   /**
    * Receives the service built by this base class and the certificate issues computed for the
    * endpoint. The result is published right away.
    */
   protected abstract P createServer(
         NodeContext context, final ServersViewImpl view,
         final T service,
         final LsppService serverReg,
         final LsppServiceEndpoint vmomiEp,
         List<CertificateValidityInfo> certificateIssues);

   /** Discover related servers, can use published {@param server} to create neighbour nodes. */
   protected abstract Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(ServersViewImpl.Publisher publisher, T service, P server);
}
