package com.vmware.dr.client.shared.data;

import com.vmware.srm.client.infrastructure.commonData.InventoryData;

/**
 * Folder node of an inventory tree. Tree-path and full-tree requests fill its children.
 */
public class FolderInventoryData extends InventoryData {
   private InventoryData[] _children;

   public InventoryData[] getChildren() {
      return _children;
   }

   public void setChildren(InventoryData[] children) {
      _children = children;
   }
}
