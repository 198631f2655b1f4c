/*
 * Lists the plans related to a recovery-plan folder, whose reference must be of type
 * DrRecoveryFolder. It is re-typed as a DrFolder reference, and a folder-children provider backed
 * by an inventory plans provider lists the plans under it. The generic provider turns those plans
 * into related-plan rows. Items typed DrFolder are mapped back to DrRecoveryFolder before the rows
 * are copied into a new list.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.client.shared.providers.inventory.FolderRelatedChildrenProvider;
import com.vmware.dr.client.shared.providers.inventory.PCInventoryProvider;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.providers.InventoryPlansProvider;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;

@DrInputType(MoRefData.class)
public class FolderRelatedPlansDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData planFolderRef = (MoRefData) input;
      // Any other MoRef type is rejected synchronously with IllegalArgumentException, so the
      // caller gets a thrown exception rather than a failed promise.
      if (!"DrRecoveryFolder".equals(planFolderRef.getType())) {
         throw new IllegalArgumentException("Unexpected MoRef type: " + planFolderRef.getType());
      }
      // The folder is queried as a DrFolder and only the type changes, so a DrRecoveryFolder with
      // value f-1 becomes DrFolder f-1 on the same server.
      MoRefData folderRef = new MoRefData("DrFolder", planFolderRef.getValue(),
            planFolderRef.getServerGuid());
      PCInventoryProvider[] providers = {new InventoryPlansProvider()};

      SrmServersView view = (SrmServersView) context.view();
      FolderRelatedChildrenProvider folderRelatedChildrenProvider = new FolderRelatedChildrenProvider(view, providers);
      GenericRelatedPlansProvider<MoRefData> provider = new GenericRelatedPlansProvider<>(view,
            (RelatedObjectsProvider) folderRelatedChildrenProvider);
      DrDataList<InventoryData> result = new DrDataList<>();

      return provider.getRelatedObjects(folderRef)
            .thenApply(items -> {
               // Folder items are switched back to the DrRecoveryFolder type the request used. The
               // items are changed in place before they are copied into the result.
               items.stream().filter(item -> "DrFolder".equals(item.getMoRef().getType())).forEach(
                     item -> item.setMoRef(new MoRefData(ClientUtils.createMoRef("DrRecoveryFolder", item.getMoRef().getValue(), item.getMoRef().getServerGuid())))
               );
               result.addAll(items);
               return result;
            });
   }

}
