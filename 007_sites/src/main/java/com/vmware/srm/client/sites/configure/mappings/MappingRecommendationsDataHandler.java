/*
 * Answers a request for inventory mapping recommendations for a set of VMs at one site. handle
 * finds the SRM server from the site's server GUID. getMappingRecommendations then obtains that
 * server's inventory mapper and asks it for recommendations, resolving to the returned managed
 * object reference wrapped as MoRefData.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.InventoryMappingUtil;
import com.vmware.srm.client.sites.configure.data.MappingRecommendationsInputData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType({MappingRecommendationsInputData.class})
public class MappingRecommendationsDataHandler
  implements FreeRequestHandler
{
  public Promise<? extends DrData> handle(DrData input, FreeRequestContext context)
  {
    // Both casts assume the context view is an SrmServersView and the input is
    // MappingRecommendationsInputData; any other type throws ClassCastException.
    SrmServersView view = (SrmServersView)context.view();
    MappingRecommendationsInputData request = (MappingRecommendationsInputData)input;

    return view.getSrmBy(request.getSiteRef().getServerGuid()).thenCompose((srmServer) -> {
      return getMappingRecommendations(view, srmServer, request.getVmRefs());
    });
  }

  private Promise<MoRefData> getMappingRecommendations(SrmServersView view, SrmServer srmServer, MoRefData[] vmRefs)
  {
    return InventoryMappingUtil.getInventoryMapper(view, srmServer).thenCompose((mapper) -> {
      FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise();

      // The mapper reports its answer through the callback promise as one managed object
      // reference, not as a list of mappings, so the caller receives only that reference.
      mapper.getMappingRecommendations(vmRefs, taskPromise);

      return taskPromise;
    }).thenApply(MoRefData::new);
  }
}
