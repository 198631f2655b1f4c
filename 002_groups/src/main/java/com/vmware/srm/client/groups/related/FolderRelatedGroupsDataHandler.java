/*
 * Lists the related groups inside a group folder. The incoming reference arrives with the UI type
 * DrReplicationFolder and is retyped to DrFolder for the inventory lookup. The folder's children
 * are then fetched through FolderRelatedChildrenProvider with InventoryGroupsProvider and enriched
 * by GenericRelatedGroupsProvider. Child folders in the answer are retyped back to
 * DrReplicationFolder, so the caller gets the same type space it sent.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.client.shared.providers.inventory.FolderRelatedChildrenProvider;
import com.vmware.dr.client.shared.providers.inventory.PCInventoryProvider;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.providers.InventoryGroupsProvider;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;

@DrInputType(MoRefData.class)
public class FolderRelatedGroupsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input,
         SrmRequestContext context) {

      MoRefData groupFolderRef = (MoRefData) input;
      // Only group-folder references are accepted. Any other type, such as a recovery plan
      // reference, fails synchronously before any query is made.
      if (!"DrReplicationFolder".equals(groupFolderRef.getType())) {
         throw new IllegalArgumentException("Unexpected MoRef type: " + groupFolderRef.getType());
      }

      // replace type to DrFolder
      MoRefData folderRef = new MoRefData("DrFolder", groupFolderRef.getValue(),
            groupFolderRef.getServerGuid());

      PCInventoryProvider[] providers =
            new PCInventoryProvider[] { new InventoryGroupsProvider() };
      ServersView view = context.view();
      FolderRelatedChildrenProvider folderRelatedChildrenProvider =
            new FolderRelatedChildrenProvider(view, providers);
      GenericRelatedGroupsProvider<MoRefData> provider =
            new GenericRelatedGroupsProvider<>(view, (RelatedObjectsProvider) folderRelatedChildrenProvider);

      DrDataList<InventoryData> result = new DrDataList<>();
      // Example: a child with type DrFolder and value f-12 comes back as DrReplicationFolder f-12
      // on the same server, while items of other types keep their references. The items are
      // changed in place and then copied into the result list.
      return provider.getRelatedObjects(folderRef).thenApply(items -> {
         // replace child folder types with DrReplicationFolder
         items.stream()
               .filter(item -> "DrFolder".equals(item.getMoRef().getType()))
               .forEach(item -> item
                     .setMoRef(new MoRefData(ClientUtils.createMoRef("DrReplicationFolder",
                           item.getMoRef().getValue(), item.getMoRef().getServerGuid()))));
         result.addAll(items);
         return result;
      });
   }
}
