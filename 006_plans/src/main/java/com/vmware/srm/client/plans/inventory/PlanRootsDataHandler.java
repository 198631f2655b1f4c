/*
 * Lists the plan root folders for the plans tree. The handler hands a
 * SiteRelatedPlanRootFolderProvider to a PairedSitesProvider, which gathers the related root
 * folders. The request input is not read.
 */
package com.vmware.srm.client.plans.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.providers.PairedSitesProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.related.SiteRelatedPlanRootFolderProvider;

/**
 * Handler for data used by plans and plan folders tree
 */
@DrInputType
public class PlanRootsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<FolderInventoryData>> handle(DrData input, SrmRequestContext context) {
      // Both providers are built per request from the request context.
      SiteRelatedPlanRootFolderProvider rootFolderProvider = new SiteRelatedPlanRootFolderProvider(context);

      PairedSitesProvider<FolderInventoryData> provider = new PairedSitesProvider<>(context, rootFolderProvider);

      // No starting object is passed; the related root folders come from the paired-sites
      // provider.
      return provider.getRelatedObjects(null);
   }
}
