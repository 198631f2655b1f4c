/*
 * Widens the inventory property request. VM queries also fetch guest, resourcePool and config
 * hardware, and resource pool queries also fetch owner, on top of what the base class asks for.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory;

import com.vmware.srm.client.impex.configurables.inventory.InventoryConverter;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import org.apache.commons.lang.ArrayUtils;

public class GnrInventoryPropsProvider extends InventoryConverter.PropsProvider {

   private static final String[] GNR_VM_PROPERTIES = new String[] { "guest",
            "resourcePool",
            VIRTUAL_MACHINE.CONFIG_.HARDWARE};

   private static final String GNR_RES_POOL_PROPERTY = "owner";

   @Override
   protected String[] getVmProperties() {
      // addAll returns a new array with the base properties first and these three after them. The
      // names must match the ones GnrVirtualMachineConverter reads, or those fields stay unset.
      return (String[]) ArrayUtils.addAll(super.getVmProperties(), GNR_VM_PROPERTIES);
   }

   @Override
   protected String[] getResPoolProperties() {
      return (String[]) ArrayUtils.add(super.getResPoolProperties(), GNR_RES_POOL_PROPERTY);
   }

}
