/*
 * Specializes the VMOMI extension node for HMS. It selects the HMS endpoint type, builds an
 * HmsServiceImpl, and creates and records an HmsServerImpl. Discovery fetches the pair infos from
 * the service and turns each one into an HmsPairNode. All of those nodes share one
 * PairSetupPublisher built with the pair count. A failure while fetching pair infos completes the
 * server with that exception.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.HmsHelper;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.PairSetupPublisher;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.hms.HmsPairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.hms.HmsServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.hms.HmsServiceImpl;

import java.net.URI;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node for HMS
 */
public class HmsNode extends VmomiExtensionServerNode<HmsServiceImpl, HmsServerImpl> {

   private static final Logger LOGGER = LoggerFactory.getLogger(HmsNode.class);

   HmsNode(
         LsppService serverRegistration,
         TokenProvider tokenProvider,
         boolean local,
         ServersViewImpl.Publisher publisher,
         VcServer vcServer
   ) {
      // The endpoint type string selects which VMOMI endpoint of the registration is used. If the
      // registration has none of that type, the base constructor throws.
      super(
            serverRegistration,
            "com.vmware.vim.hms",
            tokenProvider,
            local,
            publisher,
            vcServer
      );
   }

   @Override
   HmsServiceImpl createService(URI url, KeyStore ks, TokenProvider tp) {
      return new HmsServiceImpl( url, ks, tp );
   }

   @Override
   protected Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(ServersViewImpl.Publisher publisher, HmsServiceImpl hms, HmsServerImpl server) {
      return
            HmsHelper.getPairInfos(getService())
            .<Set<? extends Node<NodeContext>>>thenApply(hmsPairInfos -> {
                  LOGGER.trace("HMS '{}' returned HMS pair infos '{}'", server, hmsPairInfos);

                  // Built with the number of pair infos, so every pair node of this server shares
                  // one publisher. Three infos give a count of three.
                  PairSetupPublisher<HmsPairSetupImpl> hmsPsp =
                        new PairSetupPublisher<>(server, hmsPairInfos.size());

                  Set<Node<NodeContext>> result = new HashSet<>();
                  for (HmsHelper.PairInfo pi: hmsPairInfos) {
                     result.add(new HmsPairNode( server, pi, hmsPsp ));
                  }
                  return result;
            })
            .onError(exc -> server.complete((Exception) exc));
   }

   @Override
   protected HmsServerImpl createServer(
         NodeContext context,
         final ServersViewImpl view,
         final VcServer vc,
         final HmsServiceImpl service,
         final LsppService serverReg,
         final LsppServiceEndpoint vmomiEp,
         List<CertificateValidityInfo> certificateIssues
   ) {
      // Built from the node's own service and registration id rather than the service and
      // serverReg parameters. The VC server comes from the extension node.
      HmsServerImpl hms =
            new HmsServerImpl(
                  view,
                  vmomiEp.url,
                  getService(),
                  getServerReg().getId(),
                  isLocal(),
                  certificateIssues,
                  vc);
      // Each created HMS server is handed to the context's recorder.
      context.getRecorder().recordHms(hms);
      return hms;
   }

}
