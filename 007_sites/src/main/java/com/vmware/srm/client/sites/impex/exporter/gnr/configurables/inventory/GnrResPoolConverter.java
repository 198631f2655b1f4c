/*
 * Converts resource pools and vApps into IeGnrResourcePool export objects. Each object gets its
 * vApp flag at creation and its owner recorded as an id. Both conversion hooks read the owner
 * property, which GnrInventoryPropsProvider adds to the query, for the given entity. They cast it
 * to a managed object reference and turn it into a string through IdBuilder.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.ResourcePoolConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrResourcePool;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GnrResPoolConverter extends
         ResourcePoolConverter<IeGnrVirtualMachine, GnrVirtualMachineConverter, IeGnrResourcePool> {

   @Override
   protected IeGnrResourcePool createResourcePool() {
      // false marks a plain resource pool, while createVirtualApp passes true.
      return new IeGnrResourcePool(false);
   }

   @Override
   protected IeGnrResourcePool createVirtualApp() {
      return new IeGnrResourcePool(true);
   }

   @Override
   protected void convertResourcePoolInt(final IdBuilder idBuilder, final PcResult pcResult,
            final ManagedObjectReference entity, final GnrVirtualMachineConverter vmConverter,
            final IeGnrResourcePool resPool) {
      // Reads owner with getProperty, unlike the tryGetProperty calls in the VM converter, and
      // sets the result without a null check.
      final ManagedObjectReference owner = (ManagedObjectReference) pcResult.getProperty(entity,
               "owner");
      resPool.setOwner(idBuilder.buildId(owner));
   }

   @Override
   protected void convertVirtualAppInt(final IdBuilder idBuilder, final PcResult pcResult,
            final ManagedObjectReference entity, final GnrVirtualMachineConverter vmConverter,
            final IeGnrResourcePool virtualApp) {
      // Handles owner the same way as for plain pools, so a vApp export also carries its owner id.
      final ManagedObjectReference owner = (ManagedObjectReference) pcResult.getProperty(entity,
               "owner");
      virtualApp.setOwner(idBuilder.buildId(owner));
   }

}
