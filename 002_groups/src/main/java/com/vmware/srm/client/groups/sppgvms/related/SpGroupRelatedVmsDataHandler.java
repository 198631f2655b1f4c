/*
 * Serves a request for the VMs of a storage profile protection group. The input is cast to a group
 * reference, a data provider is built on the request context's view, and the provider's partial
 * result is reduced to its result list and wrapped as a data list.
 */
package com.vmware.srm.client.groups.sppgvms.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.sppgvms.data.SppgVmProtectionInfo;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Encapsulates the bussiness logic for getting Vms for a storage profile protection group.
 */

@DrInputType(MoRefData.class)
public class SpGroupRelatedVmsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<SppgVmProtectionInfo>> handle(
         DrData input, SrmRequestContext context) {

      MoRefData groupRef = (MoRefData) input;
      // The cast requires the context view to be an SrmServersView; any other view type fails here
      // with a ClassCastException.
      SppgProtectedVmDataProvider sppgProtectedVmDataProvider =
            new SppgProtectedVmDataProvider((SrmServersView) context.view());

      // Only the partial result's result field reaches the returned list, so the
      // CompositeException carried beside it is not passed on.
      return sppgProtectedVmDataProvider
               .createResult(groupRef)
               .thenApply(result -> result.result)
               .thenApply(DrDataList::new);
   }
}
