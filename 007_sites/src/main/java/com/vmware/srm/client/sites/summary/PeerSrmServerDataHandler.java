/*
 * Builds the SiteData for the peer SRM server of the current pair. The pair server lookup is
 * materialized. As a result, the identity fields taken from the pair setup (vCenter and server
 * names, GUID, SRM and vCenter host and port) are filled whether the lookup succeeded or not. A
 * not-authenticated failure marks the site as such, any other failure is attached as a fault and
 * logged, and only a successful lookup goes on to SiteInfoProvider to complete the data.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.summary.data.ConnectionStatus;
import com.vmware.srm.client.sites.summary.data.SiteData;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for the site data of the peer SRM server.
 */
@DrInputType
public class PeerSrmServerDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(PeerSrmServerDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {

      SrmPairSetup pairSetup = (SrmPairSetup) context.pairSetup();

      return pairSetup.getPairServer()
            .materialize()
            .thenCompose(srmResult -> {
               SiteData data = new SiteData();

               data.setVcName(pairSetup.pairVcName());
               data.setGuid(pairSetup.pairServerGuid());
               data.setName(pairSetup.pairServerName());
               data.setSrmHost(pairSetup.pairSrmUrl().getHost());
               data.setSrmPort(pairSetup.pairSrmUrl().getPort());
               // vcUrl keeps only the base of the pair vCenter URL, as returned by
               // MixedUtil.getBaseUrl, while the host and port come from the full URL.
               data.setVcUrl(MixedUtil.getBaseUrl(pairSetup.pairVcUrl()));
               data.setVcHost(pairSetup.pairVcUrl().getHost());
               data.setVcPort(pairSetup.pairVcUrl().getPort());

               Exception error = srmResult.getError();
               // Only a PairSetupException whose cause is NotAuthenticated counts as a login
               // problem. It returns at once, with a localized text in place of the username and
               // no fault set.
               if (error instanceof PairSetup.PairSetupException
                     && error.getCause() instanceof NotAuthenticated) {
                  data.setClientConnectionStatus(ConnectionStatus.NotAuthenticated);
                  data.setUsername(SiteL10N.localize("user.not.authenticated"));
                  return Promises.resolve(data);
               } else if (error != null) {
                  // Any other error is passed, together with the view, through
                  // ExceptionUtil.checkNoPermission, and the exception it yields becomes the
                  // DrFault. The caller still gets the pair's identity fields alongside the fault.
                  return ExceptionUtil.checkNoPermission(error, context.view())
                        .thenApply(exception -> {
                           DrFault drFault = DrFaultImpl.from(SiteL10N.localize("site.summary.error"),
                                 exception);
                           data.setError(drFault);
                           LOGGER.warn("Peer SRM error occurred!", exception);
                           return data;
                        });
               }

               return SiteInfoProvider.getSiteInfoData(data, srmResult.getResult(),
                     (SrmServersView) context.view());
            });
   }
}
