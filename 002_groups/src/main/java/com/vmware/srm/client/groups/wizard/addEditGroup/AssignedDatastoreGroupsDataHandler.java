/*
 * Answers a request for a group reference with the datastore groups assigned to that group, each
 * enriched with its VM info, as a DrDataList. Two asynchronous steps are chained: the provider
 * fetches the groups, then fillVmInfo completes those same items. Both steps use the
 * SrmServersView taken from the context.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.datastores.DatastoreGroupSpecHelper;
import com.vmware.srm.client.groups.providers.DatastoreGroupsProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Request handler returning the datastore groups assigned to the given group, with their VM info.
 */
@DrInputType(MoRefData.class)
public class AssignedDatastoreGroupsDataHandler implements SrmRequestHandler {
   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // MoRefData is assignable to ManagedObjectReference, and the cast relies on DrInputType
      // declaring MoRefData as the input.
      ManagedObjectReference group = ((MoRefData) input);
      DatastoreGroupsProvider provider = new DatastoreGroupsProvider();

      // thenCompose is used because fillVmInfo itself returns a promise; the groups are wrapped
      // only after their VM info is filled.
      return provider.getAssignedDatastoreGroupsData(group, (SrmServersView) context.view())
             .thenCompose(items -> DatastoreGroupSpecHelper.fillVmInfo(items, (SrmServersView) context.view()))
             .thenApply(DrDataList::new);
   }
}
