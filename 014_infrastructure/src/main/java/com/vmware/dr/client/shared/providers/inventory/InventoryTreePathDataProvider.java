package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The folders from the root folder down to an item (the item itself when it is a folder), each
 * with its children kept by the delegate's filter, so that the tree can be opened at the item.
 */
public class InventoryTreePathDataProvider {
   private final SrmRequestContext _context;
   private final InventoryTreePathDelegateProvider _delegate;

   public InventoryTreePathDataProvider(SrmRequestContext context,
         InventoryTreePathDelegateProvider delegate) {
      _context = context;
      _delegate = delegate;
   }

   public Promise<DrDataList<FolderInventoryData>> getInventoryTreePath(MoRefData item) {
      return InventoryTree.load(_context.view(), _delegate, item).thenApply(tree -> {
         if (tree.get(item) == null) {
            throw new IllegalArgumentException(_delegate.getLocalizedGenericErrorMessage(item));
         }
         DrDataList<FolderInventoryData> path = new DrDataList<>();
         ManagedObjectReference ref = tree.get(item) instanceof FolderInventoryData
               ? item : tree.getParent(item);
         // The walk stops at the root folder; the size bound guards against a parent cycle.
         for (int i = 0; ref != null && i < tree.size(); i++) {
            InventoryData node = tree.get(ref);
            if (!(node instanceof FolderInventoryData)) {
               break;
            }
            tree.fillChildren(ref, (FolderInventoryData) node, false);
            path.add(0, (FolderInventoryData) node);
            if (_delegate.isRootFolder(ref)) {
               break;
            }
            ref = tree.getParent(ref);
         }
         return path;
      });
   }
}
