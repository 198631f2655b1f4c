/*
 * Answers a request with the related protection groups of every paired site and ignores its input.
 * A per-site group provider feeds GenericRelatedGroupsProvider, which turns each group into a
 * RelatedGroupData. The outermost PairedSitesProvider, built from the request context, is then
 * asked for the related objects of a null source.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.client.shared.providers.PairedSitesProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;

@DrInputType
public class AllRelatedGroupsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<RelatedGroupData>> handle(DrData input,
         SrmRequestContext context) {
      ServersView view = context.view();
      /* since actually we're receiving a null as source, we have to get all the related groups */
      SiteRelatedGroupsProvider siteProvider = new SiteRelatedGroupsProvider(view);
      // Wraps the site provider so each raw group it yields becomes a RelatedGroupData with
      // recovery status, site names, group status and replication type.
      GenericRelatedGroupsProvider<SrmServer> relatedProvider =
            new GenericRelatedGroupsProvider<>(view, siteProvider);
      PairedSitesProvider<RelatedGroupData> allSitesProvider =
            new PairedSitesProvider<>(context, relatedProvider);
      return allSitesProvider.getRelatedObjects(null);
   }
}
