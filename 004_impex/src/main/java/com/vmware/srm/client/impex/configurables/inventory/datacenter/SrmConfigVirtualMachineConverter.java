/*
 * Concrete VM converter that builds plain IeVirtualMachine objects. It keeps the base class's
 * no-op hook, so only id and name are filled.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

public class SrmConfigVirtualMachineConverter extends VirtualMachineConverterBase<IeVirtualMachine> {

   @Override
   protected IeVirtualMachine create() {
      return new IeVirtualMachine();
   }
}
