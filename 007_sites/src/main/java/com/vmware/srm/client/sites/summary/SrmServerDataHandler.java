/*
 * Builds the site summary for the context's SRM server. createInitialSiteData copies hosts and
 * ports from the SRM and vCenter URLs and waits for the vCenter name. SiteInfoProvider then adds
 * the server, session, PSC and vCenter details. Last, a VAMI URL is added only for Linux servers
 * when the deployment is not a VMware Cloud one.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.sites.summary.data.SiteData;
import com.vmware.srm.client.sites.summary.data.SrmOsType;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.init.Config;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType
public class SrmServerDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(SrmServerDataHandler.class);

   private static final String PROTOCOL = "https";

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {

      SrmServer srmServer = context.extServer();

      return createInitialSiteData(srmServer)
            .thenCompose(siteData -> SiteInfoProvider.getSiteInfoData(siteData, srmServer, context.view()))
            .thenApply(siteData -> {
               Config config = Config.get();

               // Windows or Unknown servers, and every cloud deployment, leave srmVamiUrl unset;
               // both branches return the same siteData.
               if (siteData.getSrmOsType() == SrmOsType.Linux && !config.isVMwareCloudDeploy()) {
                  try {
                     URI srmVamiUrl = new URI(PROTOCOL, null, siteData.getSrmHost(), config.getSrmVamiPort(), null, null, null);

                     siteData.setSrmVamiUrl(srmVamiUrl.toString());
                  } catch (URISyntaxException e) {
                     LOGGER.warn("Failed to create SRM VAMI url.", e);
                  }

                  return siteData;
               }

               return siteData;
            });
   }

   private static Promise<SiteData> createInitialSiteData(SrmServer srmServer) {
      SiteData siteData = new SiteData();

      URI srmUrl = srmServer.url();

      siteData.setSrmHost(srmUrl.getHost());
      // URI.getPort returns -1 when the URL has no explicit port, so srmPort and vcPort can be -1.
      siteData.setSrmPort(srmUrl.getPort());

      VcServer vc = srmServer.vc();

      URI vcUrl = vc.url();

      siteData.setVcUrl(MixedUtil.getBaseUrl(vcUrl));
      siteData.setVcHost(vcUrl.getHost());
      siteData.setVcPort(vcUrl.getPort());

      // Only the vCenter name is fetched asynchronously; every other field above is set before the
      // promise is returned.
      return vc.getName().thenApply(vcName -> {
         siteData.setVcName(vcName);

         return siteData;
      });
   }
}
