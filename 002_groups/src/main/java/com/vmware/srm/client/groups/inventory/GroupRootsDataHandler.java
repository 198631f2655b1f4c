/*
 * Returns the protection-group root folder of each paired site. PairedSitesProvider applies
 * SiteRelatedGroupRootFolderProvider across the sites, and the request input is not read.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.providers.PairedSitesProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.related.SiteRelatedGroupRootFolderProvider;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

/**
 * Data handler which gives you the group root folders of the paired sites.
 */
@DrInputType
public class GroupRootsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<FolderInventoryData>> handle(DrData input, SrmRequestContext context) {
      SiteRelatedGroupRootFolderProvider rootFolderProvider = new SiteRelatedGroupRootFolderProvider(context);
      PairedSitesProvider<FolderInventoryData> provider = new PairedSitesProvider<>(context, rootFolderProvider);
      // Null is passed because root folders have no parent object to look up from.
      return provider.getRelatedObjects(null);
   }
}
