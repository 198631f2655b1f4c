/*
 * Answers a request for one plan folder's direct children for the plans tree. The handler turns
 * the requested node into a DrFolder reference and asks a FolderRelatedChildrenProvider, backed by
 * a folder provider and a plan provider, for the related objects. It then re-types child folders
 * as DrRecoveryFolder. Last, it keeps only the items whose type is in the requested filter types,
 * if any were given.
 */
package com.vmware.srm.client.plans.inventory;

import com.vmware.dr.client.shared.data.InventoryFilterData;
import com.vmware.dr.client.shared.providers.inventory.FolderRelatedChildrenProvider;
import com.vmware.dr.client.shared.providers.inventory.InventoryFoldersProvider;
import com.vmware.dr.client.shared.providers.inventory.PCInventoryProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.providers.InventoryPlansProvider;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handler for data used by plans and plan folders tree
 */
@DrInputType(InventoryFilterData.class)
public class FolderChildrenDataHandler implements SrmRequestHandler {

   @SuppressWarnings("unchecked")
   @Override
   public Promise<? extends DrDataList<InventoryData>> handle(DrData input, SrmRequestContext context) {
      InventoryFilterData filterData = (InventoryFilterData) input;
      // A null filter array becomes an empty list, and an empty list later means no filtering at
      // all.
      List<String> filterTypes = (filterData.getFilterTypes() == null) ?
            Collections.emptyList() : Arrays.asList(filterData.getFilterTypes());

      // The input must carry a moRef; a null one fails at the next statement.
      MoRefData planFolderRef = filterData.getMoRef();

      // Only the value and server GUID are kept, so a DrRecoveryFolder or DrRecoveryRootFolder
      // reference from the tree is queried as a plain DrFolder.
      MoRefData folderRef = new MoRefData(
            "DrFolder", planFolderRef.getValue(), planFolderRef.getServerGuid());

      // get related entities from several providers
      PCInventoryProvider<?>[] providers = new PCInventoryProvider<?>[] {
            new InventoryFoldersProvider(),
            new InventoryPlansProvider() };

      FolderRelatedChildrenProvider folderRelatedChildrenProvider = new FolderRelatedChildrenProvider(
            context.view(), providers);

      // The two stages run in order, so the type filter sees the re-typed folders. With filter
      // types ["DrRecoveryFolder"], child folders are kept. With ["DrFolder"], no folder survives,
      // because every DrFolder has already been renamed.
      return folderRelatedChildrenProvider.getRelatedObjects(folderRef)
         .thenApply(items -> {
             // replace moRef type of folders with the recovery folder type
             items.stream().filter(item -> {
                  return "DrFolder".equals(item.getMoRef().getType());
                 })
                 .forEach(item -> {
                     // The item is changed in place; only the type changes, while the value and
                     // server GUID stay the same.
                     item.setMoRef(new MoRefData(ClientUtils.createMoRef(
                           "DrRecoveryFolder",
                           item.getMoRef().getValue(),
                           item.getMoRef().getServerGuid())));
                  });
             // The same list is returned, now holding the mutated items.
             return items;
          })
         .thenApply(items -> {
            // filter data if filter type is set
            if (CollectionUtils.isEmpty(filterTypes)) {
               return new DrDataList<InventoryData>(items);
            } else {
               // Matching is exact string equality on the moRef type, so any type not listed is
               // dropped.
               List<InventoryData> filteredItems = items.stream()
                  .filter(item -> filterTypes.contains(item.getMoRef().getType()))
                  .collect(Collectors.toList());
               return new DrDataList<InventoryData>(filteredItems);
            }
         });
   }
}
