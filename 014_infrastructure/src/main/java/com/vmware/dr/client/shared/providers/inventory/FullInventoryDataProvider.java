package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

/**
 * The whole tree in one request: the root folders of the paired sites, each with all its
 * descendants kept by the delegate's filter.
 */
public class FullInventoryDataProvider {
   private static final String FOLDER_TYPE = "DrFolder";

   private final SrmRequestContext _context;
   private final InventoryTreePathDelegateProvider _delegate;

   public FullInventoryDataProvider(SrmRequestContext context,
         InventoryTreePathDelegateProvider delegate) {
      _context = context;
      _delegate = delegate;
   }

   public Promise<DrDataList<FolderInventoryData>> getInventory() {
      Promise<DrDataList<FolderInventoryData>> rootsPromise =
            _context.dispatch(_delegate.getRootFolderHandlerPath(), null);
      return rootsPromise.thenCompose(roots -> {
         Promise<DrDataList<FolderInventoryData>> result = Promises.resolve(new DrDataList<>());
         for (FolderInventoryData root : roots) {
            // The tree query walks DrFolder objects; the root keeps its own UI node.
            MoRefData folderRef = new MoRefData(FOLDER_TYPE, root.getMoRef().getValue(),
                  root.getMoRef().getServerGuid());
            result = result.thenCombine(InventoryTree.load(_context.view(), _delegate, folderRef),
                  (list, tree) -> {
                     tree.fillChildren(folderRef, root, true);
                     list.add(root);
                     return list;
                  });
         }
         return result;
      });
   }
}
