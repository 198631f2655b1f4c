/*
 * Handles a request for the datastore groups assigned to a protection group. The input reference
 * is passed with the server view to DatastoreGroupsProvider, and the provider's result is wrapped
 * in a DrDataList.
 */
package com.vmware.srm.client.groups.datastores;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.providers.DatastoreGroupsProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class DatastoreGroupsDataHandler implements SrmRequestHandler {

   @Override
   @SuppressWarnings("unchecked")
   public Promise<? extends DrData> handle(
         DrData input, SrmRequestContext context) {
      // MoRefData is used directly as a ManagedObjectReference. The view cast below assumes an
      // SrmServersView context; any other view throws ClassCastException.
      ManagedObjectReference group = ((MoRefData) input);

      DatastoreGroupsProvider provider = new DatastoreGroupsProvider();

      // A new provider is created for each request.
      return provider
            .getAssignedDatastoreGroupsData(group, (SrmServersView) context.view())
            .thenApply(DrDataList::new);
   }
}
