/*
 * Builds the topology node for the server behind a site's VC registration, and it also owns two
 * companion clients for that site: an SPBM client and an inventory client. createServer creates
 * each client the first time it is needed, passes both with the VC service into a VcServerImpl,
 * and records that server in the context. discoverNeighbours turns the site's HMS and SRM
 * registrations into child nodes that share the new server. update takes over a suggested node's
 * site and drops any client whose registration changed, so the next createServer rebuilds it.
 * dispose releases both clients after the base class cleanup.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.impl.core.engine.Node;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper.DrSite;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.vc.VcServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.is.InventoryServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.pbm.SpbmServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vc.VcServiceImpl;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcNode extends BaseVmomiNode<VcServiceImpl, VcServerImpl> {
   private static final Logger LOGGER = LoggerFactory.getLogger(VcNode.class);

   /**
    * Holds the site whose SPBM, IS, HMS and SRM registrations drive this node; update replaces it
    * with the suggested node's site.
    */
   private volatile DrSite _currentSite;
   /**
    * Stays null until createServer builds it, and goes back to null when update sees a new SPBM
    * registration or the node is disposed.
    */
   private volatile SpbmServiceImpl _spbmService;
   private volatile InventoryServiceImpl _inventoryService;

   /**
    * Picks the https endpoint of type com.vmware.vim.pbm and trusts only that endpoint's
    * certificates. It throws IllegalArgumentException when the registration has no such endpoint.
    */
   private static SpbmServiceImpl createSpbmService(LsppService spbmReg,
         TokenProvider tokenProvider, VcServiceImpl vimService)
         throws GeneralSecurityException, IOException {

      final LsppServiceEndpoint spbmEp =
            LsppHelper.getEndpoint(spbmReg, "https", "com.vmware.vim.pbm");

      if (spbmEp == null) {
         LOGGER.error(
               "Failed to 'https' endpoint from pbm registration: {}", spbmReg);
         throw new IllegalArgumentException("spbmReg");
      }

      final KeyStore keyStore =
            CertificateUtils.createTrustStore(spbmEp.getCertificates());

      // Supplies the VC session id, touching the VC session first
      return new SpbmServiceImpl(spbmEp.url, keyStore, tokenProvider,
            () -> vimService.getServiceInstance().thenCompose(v -> {
               // The returned Calendar is not used; thenCombine waits for both the time call and
               // the vmomi client, then reads the session id from the client's binding.
               FuturePromise<Calendar> calendarFuture =
                     new FuturePromise<Calendar>();
               v.currentTime(calendarFuture);
               return calendarFuture
                     .thenCombine(vimService.getVmomiClient(),
                           (u, c) -> c.getBinding().getSession().getId());
            }));
   }

   /**
    * Follows the same pattern as createSpbmService, but picks the vmomi endpoint of type
    * com.vmware.cis.inventory.server. The inventory client gets only the token provider and no
    * session supplier.
    */
   private static InventoryServiceImpl createInventoryService(
         LsppService isReg, TokenProvider tokenProvider)
         throws GeneralSecurityException, IOException {

      final LsppServiceEndpoint isServiceEp = LsppHelper
            .getVmomiEndpoint(isReg, "com.vmware.cis.inventory.server");

      if (isServiceEp == null) {
         LOGGER.error(
               "Failed to 'vmomi' endpoint from IS registration: {}", isReg);
         throw new IllegalArgumentException("isReg");
      }

      final KeyStore keyStore =
            CertificateUtils.createTrustStore(isServiceEp.getCertificates());

      return new InventoryServiceImpl(
            isServiceEp.url, keyStore, tokenProvider);
   }

   VcNode(DrSite drSite, ServersViewImpl.Publisher viewNotifier,
         TokenProvider tokenProvider, boolean isLocal) {
      // The VC registration and the com.vmware.vim endpoint type go to the base class, which
      // resolves the VC endpoint itself.
      super(drSite.getVcReg(), "com.vmware.vim", tokenProvider, isLocal,
            viewNotifier);
      _currentSite = drSite;
   }

   @Override
   protected void added(NodeContext context,
         NodeContext.NestedContext nodeContext) {

   }

   @Override
   protected void update(Node<NodeContext> suggested,
         NodeContext context, NodeContext.NestedContext nodeContext) {

      // The cast assumes the engine only suggests a VcNode when it updates a VcNode; any other
      // node type throws ClassCastException.
      final VcNode suggestedVc = (VcNode) suggested;

      // The registrations are read before the site is swapped, so the checks below compare the old
      // site with the new one.
      final LsppService thisSpbmReg = _currentSite.getSpbmReg();
      final LsppService suggestedSpbmReg =
            suggestedVc._currentSite.getSpbmReg();
      final LsppService thisIsReg = _currentSite.getIsReg();
      final LsppService suggestedIsReg = suggestedVc._currentSite.getIsReg();

      LOGGER.trace("Updating 'DrSite' for '{}' from '{}'", this, suggestedVc);

      _currentSite = suggestedVc._currentSite;
      // Clearing the suggested node's site passes the site to this node; the suggested node cannot
      // use it afterwards.
      suggestedVc._currentSite = null;

      // The existing SPBM client is kept when the registration is equal; it is disposed only when
      // the registration changed.
      if (!thisSpbmReg.equals(suggestedSpbmReg)) {
         LOGGER.trace("SPBM registration changed from '{}' to '{}'.",
               thisSpbmReg, suggestedSpbmReg);
         if (_spbmService != null) {
            _spbmService.dispose();
         }
         _spbmService = null;
      }

      if (!thisIsReg.equals(suggestedIsReg)) {
         LOGGER.trace("IS registration changed from '{}' to '{}'.",
               thisIsReg, suggestedIsReg);
         if (_inventoryService != null) {
            _inventoryService.dispose();
         }
         _inventoryService = null;
      }
   }

   @Override
   VcServiceImpl createService(URI url, KeyStore ks,
         TokenProvider tokenProvider) {
      return new VcServiceImpl(url, ks, tokenProvider);
   }

   @Override
   protected VcServerImpl createServer(NodeContext context,
         ServersViewImpl view, VcServiceImpl vimService, LsppService vcReg,
         LsppServiceEndpoint vcVmomiEp,
         List<CertificateValidityInfo> certificateIssues) {

      // Each client is created lazily. On failure the error is logged and rethrown as a runtime
      // exception, so server creation fails, and because the field stays null the next call tries
      // again.
      if (_spbmService == null) {
         try {
            _spbmService = createSpbmService(_currentSite.getSpbmReg(),
                  getTokenProvider(), vimService);
         } catch (Exception exc) {
            LOGGER.error("Failed to create SpbmService for {} with VC {}",
                  _currentSite.getSpbmReg(), getServerReg(), exc);
            throw Exceptions.getRuntimeException(exc);
         }
      }
      if (_inventoryService == null) {
         try {
            _inventoryService = createInventoryService(_currentSite.getIsReg(),
                  getTokenProvider());
         } catch (Exception exc) {
            LOGGER.error("Failed to create InventoryService for {} with VC {}",
                  _currentSite.getIsReg(), getServerReg(), exc);
            throw Exceptions.getRuntimeException(exc);
         }
      }

      final VcServerImpl vcServer =
            new VcServerImpl(
                  vcVmomiEp.url, vimService, vcReg.getId(), isLocal(),
                  certificateIssues, _spbmService, _inventoryService);

      // The new server is reported to the context's recorder before it is returned.
      context.getRecorder().recordVc(vcServer);

      return vcServer;
   }

   @Override
   protected Promise<Set<? extends Node<NodeContext>>> discoverNeighbours(
         final ServersViewImpl.Publisher discoveryResolutionNotifier,
         final VcServiceImpl vcService, final VcServerImpl vcServer) {
      try {
         final Set<BaseVmomiNode<?, ?>> result = new HashSet<>();

         // The site is read once into a local, so a concurrent update cannot mix registrations
         // from two sites within one discovery.
         final DrSite drSite = _currentSite;

         final LsppService hmsReg = drSite.getHmsReg();

         // An HMS child is added only when the site has an HMS registration, and one SrmNode is
         // added for each SRM registration. For example, one HMS registration and two SRM
         // registrations give three children, each with its own publisher.
         if (hmsReg != null) {
            result.add(
                  new HmsNode(hmsReg, getTokenProvider(), isLocal(),
                        discoveryResolutionNotifier.createPublisher(),
                        vcServer));
         }

         for (LsppService srmReg : drSite.getSrmRegs()) {
            result.add(
                  new SrmNode(srmReg, getTokenProvider(), isLocal(),
                        discoveryResolutionNotifier.createPublisher(),
                        vcServer));
         }

         return Promises.resolve(result);
      } finally {
         // The finally block marks discovery complete even when building a child node throws.
         discoveryResolutionNotifier.complete();
      }
   }

   @Override
   public void dispose() {

      super.dispose();

      // Each field is copied and set to null before dispose is called, so other threads stop
      // seeing a client that is being released.
      final SpbmServiceImpl spbmService = _spbmService;
      _spbmService = null;
      if (spbmService != null) {
         spbmService.dispose();
      }

      final InventoryServiceImpl inventoryService = _inventoryService;
      _inventoryService = null;
      if (inventoryService != null) {
         inventoryService.dispose();
      }
   }
}
