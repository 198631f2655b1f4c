/*
 * Protection group inventory node that adds a free-text description to the fields it inherits from
 * InventoryData.
 */
package com.vmware.dr.client.shared.data.groups;

import com.vmware.srm.client.infrastructure.commonData.InventoryData;

/**
 * Protection group node of an inventory tree.
 */
public class GroupData extends InventoryData {
   private String _description;

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }
}
