/*
 * Lists the direct children of a protection-group folder, both folders and groups, for the
 * inventory tree, and can narrow them to requested types. The incoming reference is re-typed as
 * "DrFolder" for the lookup. FolderRelatedChildrenProvider fetches the children using folder and
 * group providers. Child folders are relabelled "DrReplicationFolder" before filtering, so a
 * filter must name DrReplicationFolder, not DrFolder, to keep folders.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.InventoryFilterData;
import com.vmware.dr.client.shared.providers.inventory.FolderRelatedChildrenProvider;
import com.vmware.dr.client.shared.providers.inventory.InventoryFoldersProvider;
import com.vmware.dr.client.shared.providers.inventory.PCInventoryProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.providers.InventoryGroupsProvider;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

@DrInputType(InventoryFilterData.class)
public class FolderChildrenDataHandler implements SrmRequestHandler {
   @Override
   public Promise<? extends DrDataList<InventoryData>> handle(DrData input, SrmRequestContext context) {
      InventoryFilterData filterData = (InventoryFilterData) input;
      // A null filter array becomes an empty list, which later means no filtering at all.
      List<String> filterTypes = filterData.getFilterTypes() == null
            ? Collections.emptyList()
            : Arrays.asList(filterData.getFilterTypes());

      // We have to use special stub folder data for group folder, because
      // inventory folder morefs that are part of the tree has a type “DrFolder”,
      // which can be for VM groups as well and we can't differentiate them.
      // After we fetch children we update type in the results to "DrReplicationFolder"
      MoRefData groupFolderRef = filterData.getMoRef();
      // Only the type changes; value and server GUID are copied, so the lookup still targets the
      // same folder.
      MoRefData folderRef = new MoRefData("DrFolder",
               groupFolderRef.getValue(),
               groupFolderRef.getServerGuid());

      // Folder children come from InventoryFoldersProvider and group children from
      // InventoryGroupsProvider.
      PCInventoryProvider<?>[] providers = { new InventoryFoldersProvider(), new InventoryGroupsProvider() };
      FolderRelatedChildrenProvider folderRelatedChildrenProvider =
            new FolderRelatedChildrenProvider(context.view(), providers);

      return folderRelatedChildrenProvider.getRelatedObjects(folderRef)
            .thenApply(items -> {
               // Items are modified in place, replacing the whole MoRefData; group items keep
               // their type.
               items.stream()
                     .filter(item -> "DrFolder".equals(item.getMoRef().getType()))
                     .forEach(item -> {
                        item.setMoRef(new MoRefData(
                           ClientUtils.createMoRef("DrReplicationFolder",
                              item.getMoRef().getValue(),
                              item.getMoRef().getServerGuid())));
                     });

               // No requested types means every child is returned.
               if (CollectionUtils.isEmpty(filterTypes)) {
                  return new DrDataList<>(items);
               }

               // Example: filter types ["DrReplicationFolder"] keep only child folders and drop
               // every group.
               List<InventoryData> filteredItems = items
                     .stream()
                     .filter(item -> filterTypes.contains(item.getMoRef().getType()))
                     .collect(Collectors.toList());

               return new DrDataList<>(filteredItems);
            });
   }
}
