/*
 * Builds, per request, a chain of three providers over the request context and returns the plans
 * the outermost one reports. A site provider supplies the plan list, and the generic provider
 * turns that list into related-plan rows with status and site names. A paired-sites provider,
 * given the full request context, wraps the generic provider.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.client.shared.providers.PairedSitesProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.related.data.RelatedPlanData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType
/**
 * Handler used for cross-pairs providers
 */
public class AllRelatedPlansDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<RelatedPlanData>> handle(DrData input, SrmRequestContext context) {
      SiteRelatedPlansProvider siteProvider = new SiteRelatedPlansProvider(context.view());
      // The cast requires the context's view to be an SrmServersView. Any other view type fails
      // here with ClassCastException before any query is issued.
      GenericRelatedPlansProvider<SrmServer> relatedProvider = new GenericRelatedPlansProvider<>((SrmServersView)context.view(), siteProvider);
      PairedSitesProvider<RelatedPlanData> allSitesProvider = new PairedSitesProvider<>(context, relatedProvider);

      return allSitesProvider.getRelatedObjects(null);
   }

}
