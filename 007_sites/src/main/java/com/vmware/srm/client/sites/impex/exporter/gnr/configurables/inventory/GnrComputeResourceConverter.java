/*
 * Supplies the GNR compute resource model type to the generic compute resource converter, together
 * with the GNR VM and resource pool converters it works with.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.ComputeResourceConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrComputeResource;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrResourcePool;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;

public class GnrComputeResourceConverter extends
         ComputeResourceConverter<IeGnrVirtualMachine, GnrVirtualMachineConverter, IeGnrResourcePool, IeGnrComputeResource> {

   /**
    * Both converters go straight to the base constructor, and this class keeps no state of its
    * own.
    */
   public GnrComputeResourceConverter(final GnrVirtualMachineConverter virtualMachineConverter,
            final GnrResPoolConverter resPoolConverter) {
      super(virtualMachineConverter, resPoolConverter);
   }

   /**
    * Returns a new, empty IeGnrComputeResource on each call, matching the last type parameter of
    * the base class.
    */
   @Override
   protected IeGnrComputeResource create() {
      return new IeGnrComputeResource();
   }

}
