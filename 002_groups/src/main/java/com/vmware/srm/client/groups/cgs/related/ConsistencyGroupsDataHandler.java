/*
 * Serves requests for the consistency groups of one storage-profile protection group. The input is
 * cast to the group's MoRefData reference and passed, with the request's server view, to
 * ConsistencyGroupsDataProvider. The provider's promise of a ConsistencyGroupInfo list is returned
 * unchanged.
 */
package com.vmware.srm.client.groups.cgs.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.cgs.data.ConsistencyGroupInfo;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class ConsistencyGroupsDataHandler implements SrmRequestHandler {

   @Override
   @SuppressWarnings("unchecked")
   public Promise<? extends DrDataList<ConsistencyGroupInfo>> handle(DrData input,
         SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;
      // A new provider is built for each request. The cast assumes the context view is an
      // SrmServersView; any other view throws ClassCastException.
      ConsistencyGroupsDataProvider consistencyGroupsDataProvider =
            new ConsistencyGroupsDataProvider((SrmServersView) context.view());
      return consistencyGroupsDataProvider.createResult(groupRef);
   }
}
