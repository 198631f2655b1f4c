/*
 * Renames an SRM site. handle finds the server in the view by the guid in RenameSiteData, gets its
 * service instance and calls updateSiteName with the new name. It answers DrData.EMPTY once that
 * call completes.
 */
package com.vmware.srm.client.sites.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.summary.data.RenameSiteData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;

@DrInputType(RenameSiteData.class)
public class SiteNameMutationHandler implements SrmRequestHandler {

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {

      RenameSiteData data = (RenameSiteData) input;

      return context.<SrmServersView>view().getSrmBy(data.getGuid())
            .thenCompose(srmServer -> ((SrmService) srmServer.service()).getServiceInstance())
            .thenCompose(serviceInstance -> {
               // The FuturePromise serves as the callback for updateSiteName; returning it makes
               // the chain wait for the server's reply before producing EMPTY.
               FuturePromise<Void> updateSiteNameFP = new FuturePromise<>();
               serviceInstance.updateSiteName(data.getNewName(), updateSiteNameFP);
               return updateSiteNameFP;
            })
            .thenApply(unused -> DrData.EMPTY);
   }
}
