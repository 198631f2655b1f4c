/*
 * Base for nodes whose server depends on a VC server that already exists: it stores that VC server
 * and passes it to the subclass's createServer. Both update and the inherited createServer are
 * final, so subclasses only supply the abstract createServer overload. update moves the VC
 * reference out of the suggested node. createServer throws IllegalStateException once the
 * reference has been cleared.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;

import java.util.List;

import org.apache.commons.lang.Validate;

public abstract class VmomiExtensionServerNode<T extends VmomiServiceImpl<?, ?>, P extends Server<?>>
    extends BaseVmomiNode<T, P> {

   /**
    * Set by the constructor and replaced by update; it is null only in a node whose reference
    * update has moved to another node.
    */
   private volatile VcServer _vc;

   VmomiExtensionServerNode(LsppService serviceReg, String epType,
         TokenProvider tokenProvider, boolean isLocal,
         ServersViewImpl.Publisher viewNotifier, VcServer vcServer) {
      super(serviceReg, epType, tokenProvider, isLocal, viewNotifier);
      // A null VC server fails construction with IllegalArgumentException.
      Validate.notNull(vcServer, "vcServer");
      _vc = vcServer;
   }

   @Override
   protected final void update(Node<NodeContext> suggested, NodeContext ctx,
         NodeContext.NestedContext nestedCtx) {
      final VmomiExtensionServerNode<?, ?> suggestedExt =
            (VmomiExtensionServerNode<?, ?>) suggested;

      // The suggested node's reference is cleared, so a later createServer on that node throws
      // IllegalStateException.
      _vc = suggestedExt._vc;
      suggestedExt._vc = null;
   }

   @Override
   protected final P createServer(NodeContext context, ServersViewImpl view,
         T vmomiService, LsppService serviceReg,
         LsppServiceEndpoint vmomiEp,
         List<CertificateValidityInfo> certificateIssues) {
      if (_vc == null) {
         throw new IllegalStateException("_vc");
      }

      return createServer(context, view, _vc, vmomiService,
            serviceReg, vmomiEp, certificateIssues);
   }

   /**
    * Subclasses build the typed server here, with a VC server that has already been checked to be
    * non-null.
    */
   protected abstract P createServer(NodeContext context,
         ServersViewImpl view,
         VcServer vc,
         T vmomiService, LsppService serviceReg,
         LsppServiceEndpoint vmomiEp,
         List<CertificateValidityInfo> certificateIssues);
}
