/*
 * Counts the datastores assigned to a protection group and returns the total as text. It asks the
 * datastore groups provider for the group's assigned datastore groups and sums the sizes of their
 * datastore lists. The sum is then wrapped in a StringDrData.
 */
package com.vmware.srm.client.groups.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.providers.DatastoreGroupsProvider;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.List;
import java.util.Objects;

/**
 * Returns the number of datastores assigned to a group.
 */
 @DrInputType(MoRefData.class)
public class GroupDatastoresCountHandler implements SrmRequestHandler {
   @Override
   public Promise<StringDrData> handle(DrData input, SrmRequestContext context) {
      DatastoreGroupsProvider datastoreGroupsProvider =
            new DatastoreGroupsProvider();

      // Datastore groups whose datastore list is null are skipped rather than counted. For
      // example, lists of sizes 2 and 3 plus one null list give a sum of 5, sent as "5". An empty
      // group list sums to 0.
      return datastoreGroupsProvider
            .getAssignedDatastoreGroupsData((MoRefData)input, (SrmServersView) context.view())
            .thenApply(datastoreGroupData -> datastoreGroupData
                  .stream()
                  .map(DatastoreGroupData::getDatastores)
                  .filter(Objects::nonNull)
                  .mapToLong(List::size)
                  .sum()
            )
            .thenApply(count -> new StringDrData(count.toString()));
   }
}
