/*
 * Returns the datastore groups that the storage replication provider reports as unassigned for an
 * array pair. The steps run in a fixed promise chain. First the SRM service is resolved for the
 * pair. Its content yields the replication manager, whose replicationProvider property is read,
 * and ReplicationUtil picks the storage provider from that array. That provider is asked for
 * unassigned groups. DatastoreGroupSpecHelper turns them into items and then fills in VM
 * information. A rejection at any step rejects the returned list.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.datastores.DatastoreGroupSpecHelper;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.StorageProvider;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(MoRefData.class)
public class UnassignedDatastoreGroupsDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(UnassignedDatastoreGroupsDataHandler.class);

   @Override
   public Promise<DrDataList<DatastoreGroupData>> handle(DrData input, SrmRequestContext context) {
      // The input is cast to MoRefData and used directly as the ManagedObjectReference for both
      // the service lookup and the provider query.
      ManagedObjectReference arrayPair = ((MoRefData) input);
      SrmServersView view = (SrmServersView) context.view();

      Promise<SrmService> srmServicePromise = TopologyUtil.getSrmService(view, arrayPair, false);

      return srmServicePromise
            .thenCompose(srmService -> getUnassignedDatastoreGroups(arrayPair, view, srmService))
            .thenApply(DrDataList::new);
   }

   private Promise<List<DatastoreGroupData>> getUnassignedDatastoreGroups(
         ManagedObjectReference arrayPair, SrmServersView view, SrmService srmService) {
      // The replication manager reference comes from the service content, and the provider array
      // is read from it with the property collector of the same view.
      Promise<ManagedObjectReference> replicationManagerPromise = srmService.getContent()
            .thenApply(content -> content.replicationManager);
      Promise<ManagedObjectReference[]> providersPromise = replicationManagerPromise
            .thenCompose(manager -> PCUtil.retrieveProperty(view, manager,
                  "replicationProvider"));
      return providersPromise.thenCompose(providers -> {
         // ReplicationUtil chooses which of the returned providers is the storage provider; its
         // reference is turned into a stub on the same SRM service.
         ManagedObjectReference sProvider = ReplicationUtil.getStorageProvider(providers);
         StorageProvider storageProvider = (StorageProvider) srmService.createStub(sProvider);
         FuturePromise<DatastoreGroup[]> futurePromise = new FuturePromise<>();
         storageProvider.queryUnassignedDatastoreGroups(arrayPair, futurePromise);
         return futurePromise.thenCompose(unassignedDsGroups -> {
            // The null check only keeps the trace message from failing; the possibly null array is
            // still passed on as is.
            LOGGER.trace("Found {} unassigned datastore groups for array pair [{}]",
                  unassignedDsGroups == null ? 0 : unassignedDsGroups.length, arrayPair);
            // Conversion comes first and VM details are filled into the converted items
            // afterwards, so fillVmInfo always works on the output of createUnassignedDsGroups.
            return DatastoreGroupSpecHelper.createUnassignedDsGroups(unassignedDsGroups, view);
         }).thenCompose(items -> DatastoreGroupSpecHelper.fillVmInfo(items, view));
      });
   }
}
