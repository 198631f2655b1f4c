/*
 * Base data for plan nodes in the inventory tree; the constructor starts each instance with
 * expandable set to false, and toString wraps the parent's text.
 */
package com.vmware.srm.client.plans.inventory.data;

import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Base plan data.
 */
public class PlanData extends InventoryData {

   public PlanData() {
      setExpandable(false);
   }

   @Override
   public String toString() {
      return "PlanData {" +
             StringUtil.indent("\nsuper = " + super.toString(), false) +
             "\n}";
   }
}
