/*
 * Turns one SRM service registration into a discovery node. It builds an SrmServiceImpl from the
 * registration's supported-versions attribute, then creates an SrmServerImpl and records it. Next
 * it asks the service for pair info. From that answer the node either marks the server for repair,
 * completes it as unpaired, or yields a single SrmPairNode to continue discovery toward the remote
 * site.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.SrmHelper;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.srm.SrmServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;

import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrmNode extends VmomiExtensionServerNode<SrmServiceImpl, SrmServerImpl> {
   private static final Logger LOGGER= LoggerFactory.getLogger(SrmNode.class);
   /**
    * Registration attribute holding the path of the VMODL versions file that is passed to the
    * service.
    */
   private static final String SUPPORTED_VERSIONS_KEY = "vmodlVersion";
   private static final String DEFAULT_VERSIONS_PATH = "/vcdr/vmomi/drversion.xml";

   SrmNode(LsppService serverRegistration,
         TokenProvider tokenProvider,
         boolean local,
         ServersViewImpl.Publisher publisher,
         VcServer vcServer) {
      super(serverRegistration, "com.vmware.dr.vcDr", tokenProvider, local, publisher, vcServer);
   }

   @Override
   protected Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(
         ServersViewImpl.Publisher publisher, SrmServiceImpl service, SrmServerImpl server) {

      // A failed pair-info lookup also completes the server, so the server is finished on every
      // outcome.
      return SrmHelper.getPairInfoFor(service)
            .thenApply(pairInfo -> {

               LOGGER.trace("SRM '{}' returned pair info '{}'", server, pairInfo);

               // Repair is checked before the LSPP URL, so a server that needs repair never
               // produces a pair node, even when pair info carries an URL.
               if (pairInfo.repairNeeded) {
                  server.setRepairNeeded(pairInfo.remoteSiteRef, pairInfo.srmUuid);

                  return Collections.emptySet();
               }

               // No LSPP URL is treated as not paired. The server is finished without neighbours.
               if (pairInfo.lsppUrl == null) {
                  server.complete();

                  return Collections.emptySet();
               }

               SrmPairNode spn = new SrmPairNode(server, pairInfo);

               return Collections.singleton(spn);
            })
            .onError(server::complete);
   }

   @Override
   SrmServiceImpl createService(URI url, KeyStore ks, TokenProvider tp) {
      // A missing or empty attribute is logged as an error, but creation continues with
      // DEFAULT_VERSIONS_PATH instead of failing.
      String versionsPath = (String) getServerReg().getAttributes().get(SUPPORTED_VERSIONS_KEY);
      if (StringUtils.isEmpty(versionsPath)) {
         LOGGER.error("No {} attribute in {}.", SUPPORTED_VERSIONS_KEY, getServerReg());
         versionsPath = DEFAULT_VERSIONS_PATH;
      }

      return new SrmServiceImpl(url, ks, tp, versionsPath);
   }

   @Override
   protected SrmServerImpl createServer(NodeContext context, ServersViewImpl view,
         VcServer vc,
         SrmServiceImpl service,
         LsppService serviceReg,
         LsppServiceEndpoint vmomiEp,
         List<CertificateValidityInfo> certificateIssues) {

      // The server takes its URL from the VMOMI endpoint and its id from the registration.
      // Recording it right after construction gives each created server exactly one SRM record
      // line.
      SrmServerImpl srm = new SrmServerImpl(view, vmomiEp.url, getService(), getServerReg().getId(),
            isLocal(), certificateIssues, vc);
      context.getRecorder().recordSrm(srm);

      return srm;
   }
}
