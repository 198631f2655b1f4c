/*
 * Supplies the two factory hooks for the base resource pool converter. Both return
 * IeSrmConfigResourcePool and differ only in the virtual app flag; the base class's no-op
 * extra-step hooks are left as they are.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.SrmConfigVirtualMachineConverter;

/**
 * Class for conversion of resource pools from a VCENTER to a {@link IeSrmConfigResourcePool} object.
 */
public class SrmConfigResPoolConverter
    extends ResourcePoolConverter<IeVirtualMachine, SrmConfigVirtualMachineConverter, IeSrmConfigResourcePool> {

   /**
    * The base class chooses this when the reference type is ResourcePool.
    */
   @Override
   protected IeSrmConfigResourcePool createResourcePool() {
      return new IeSrmConfigResourcePool(false);
   }

   /**
    * The base class chooses this when the reference type is VirtualApp.
    */
   @Override
   protected IeSrmConfigResourcePool createVirtualApp() {
      return new IeSrmConfigResourcePool(true);
   }
}
