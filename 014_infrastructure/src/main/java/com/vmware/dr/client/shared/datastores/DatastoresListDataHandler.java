/*
 * Lists the datastores of one vCenter. handle finds the vCenter by the server GUID of the
 * request's reference, reads its root folder, and runs one property collector query that walks
 * folders and datacenters down to datastores and datastore clusters. items turns the flat result
 * into list items, choosing either clusters or their member datastores. withFileManagement then
 * keeps only items that pass the Datastore.FileManagement privilege check, which is why it runs
 * after the items are built.
 */
package com.vmware.dr.client.shared.datastores;

import com.vmware.dr.client.shared.datastores.data.DatastoreListItemData;
import com.vmware.dr.client.shared.datastores.data.DatastoreOverallStatus;
import com.vmware.dr.client.shared.datastores.data.DatastoresListRequestData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authorization.PrivilegeCheckHelper;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * The datastores of a vCenter, found through the datastore folders of its datacenters. Datastore
 * clusters are listed in place of their datastores unless they are to be expanded; the list can be
 * limited to datastores on which the user may manage files.
 */
@DrInputType(DatastoresListRequestData.class)
public class DatastoresListDataHandler implements SrmRequestHandler {
   private static final String DATASTORE = "Datastore";
   private static final String CLUSTER = "StoragePod";
   private static final String NAME = "name";
   private static final String STATUS = "overallStatus";
   private static final String ACCESSIBLE = "summary.accessible";
   private static final String PARENT = "parent";
   private static final String[] FILE_MANAGEMENT = { "Datastore.FileManagement" };

   @Override
   public Promise<DrDataList<DatastoreListItemData>> handle(DrData input, SrmRequestContext context) {
      DatastoresListRequestData request = (DatastoresListRequestData) input;
      VcServersView view = context.view();
      return view.getVcBy(request.getVcRef().getServerGuid()).thenCompose(vc -> vc.service().getContent()
            .thenCompose(content -> PCUtil.retrieveProperties(view, spec(content.getRootFolder())))
            .thenCompose(pcResult -> {
               DrDataList<DatastoreListItemData> items =
                     items(pcResult, request.isExpandDatastoreClusters());
               return request.isCheckFileManagementPrivilege()
                     ? withFileManagement(vc, items) : Promises.resolve(items);
            }));
   }

   /** Root folder, nested folders and datacenters, datastore folders, clusters, datastores. */
   private static PropertyCollector.FilterSpec spec(ManagedObjectReference rootFolder) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(rootFolder, true);
      ObjectSpecBuilder.TraversalSpecBuilder children = builder.traverseTo("childEntity", false);
      // childEntity is traversed in a loop, so nested folders and datacenters are reached at any
      // depth. From a Datacenter the walk enters datastoreFolder and loops back through
      // childEntity, which reaches the clusters and datastores below it.
      children.loopTo(children.getName());
      children.traverseTo("Datacenter", "datastoreFolder", false).loopTo(children.getName());
      // Datastores also report their parent, so items can tell cluster members apart. Clusters
      // need only a name and a status.
      return PCUtil.createFilterSpec(builder.build(),
            PCUtil.createPropertySpec(DATASTORE, NAME, STATUS, ACCESSIBLE, PARENT),
            PCUtil.createPropertySpec(CLUSTER, NAME, STATUS));
   }

   /**
    * Goes through every reference in the result, of any type. Example: with expandClusters false,
    * a datastore whose parent is a StoragePod is skipped and the pod is listed; with
    * expandClusters true, every datastore is listed and pods are skipped.
    */
   private static DrDataList<DatastoreListItemData> items(PcResult pcResult, boolean expandClusters) {
      DrDataList<DatastoreListItemData> result = new DrDataList<>();
      for (ManagedObjectReference ref : pcResult.getMoRefs()) {
         boolean datastore = DATASTORE.equals(ref.getType());
         if (datastore && !expandClusters) {
            ManagedObjectReference parent = pcResult.tryGetProperty(ref, PARENT);
            // A missing parent counts as not in a cluster, so the datastore is kept.
            datastore = parent == null || !CLUSTER.equals(parent.getType());
         }
         // Folders, datacenters and other traversed objects fail both tests and are dropped.
         if (datastore || (!expandClusters && CLUSTER.equals(ref.getType()))) {
            DatastoreListItemData item = new DatastoreListItemData();
            item.setRef(new MoRefData(ref));
            item.setName(pcResult.tryGetProperty(ref, NAME));
            // Clusters are always marked accessible. A datastore is accessible only when
            // summary.accessible is exactly true, so a missing value counts as inaccessible.
            item.setAccessible(!DATASTORE.equals(ref.getType())
                  || Boolean.TRUE.equals(pcResult.tryGetProperty(ref, ACCESSIBLE)));
            Object status = pcResult.tryGetProperty(ref, STATUS);
            // A missing status becomes gray. Any other value must match an enum constant name, or
            // valueOf throws IllegalArgumentException.
            item.setOverallStatus(status == null ? DatastoreOverallStatus.gray
                  : DatastoreOverallStatus.valueOf(status.toString()));
            result.add(item);
         }
      }
      return result;
   }

   /**
    * Chains one privilege check per item onto an accumulating promise, so the output keeps the
    * input order. An item is left out when its check reports an error or its first availability is
    * not granted. An empty input gives an empty list.
    */
   private static Promise<DrDataList<DatastoreListItemData>> withFileManagement(VcServer vc,
         DrDataList<DatastoreListItemData> items) {
      Promise<DrDataList<DatastoreListItemData>> result = Promises.resolve(new DrDataList<>());
      for (DatastoreListItemData item : items) {
         result = result.thenCombine(
               PrivilegeCheckHelper.hasVcPrivilegeOnEntity(vc, FILE_MANAGEMENT, item.getRef()),
               (list, privilege) -> {
                  // Only the first availability is read, since the request names a single
                  // privilege.
                  if (privilege.getError() == null
                        && privilege.getPrivilegeAvailabilities()[0].isGranted()) {
                     list.add(item);
                  }
                  return list;
               });
      }
      return result;
   }
}
