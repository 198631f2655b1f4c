/*
 * Concrete compute resource converter that fixes the generic types to plain virtual machines and
 * IeSrmConfigResourcePool. The base class's fromVmodl then returns an IeSrmConfigComputeResource
 * whose pool tree is built by SrmConfigResPoolConverter.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.SrmConfigVirtualMachineConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeSrmConfigResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.SrmConfigResPoolConverter;

/**
 * Class for conversion of compute resources from a VCENTER to a {@link IeSrmConfigComputeResource} object.
 */
public class SrmConfigComputeResourceConverter
   extends ComputeResourceConverter<IeVirtualMachine,
                                    SrmConfigVirtualMachineConverter,
                                    IeSrmConfigResourcePool,
                                    IeSrmConfigComputeResource> {

   /**
    * The typed parameters make the VM converter and the pool converter match the types the base
    * class needs; both are passed through unchanged.
    */
   public SrmConfigComputeResourceConverter(final SrmConfigVirtualMachineConverter virtualMachineConverter,
                                            final SrmConfigResPoolConverter resPoolConverter) {
      super(virtualMachineConverter, resPoolConverter);
   }

   /**
    * Called by the base fromVmodl at the start of each conversion, returning a fresh empty object
    * for it to fill.
    */
   @Override
   protected IeSrmConfigComputeResource create() {
      return new IeSrmConfigComputeResource();
   }
}
