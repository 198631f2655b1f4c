/*
 * Template for VM converters: the final fromVmodl creates a V through create(), sets its id and
 * name, then calls the protected hook for subclass-specific fields.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public abstract class VirtualMachineConverterBase<V extends IeVirtualMachine> implements ConfigurableConverter {

   protected abstract V create();

   /**
    * No-op by default. Subclasses override it to fill extra fields; id and name are already set
    * when it runs, so an override can read or replace them.
    */
   protected void fromVmodl(
      IdBuilder idBuilder,
      PcResult pcResult,
      ManagedObjectReference vmMoRef,
      V vm) {
   }

   /**
    * final keeps the order create, id, name, hook fixed for every subclass.
    */
   public final V fromVmodl(
      IdBuilder idBuilder,
      PcResult pcResult,
      ManagedObjectReference vmMoRef) {
      V vm =  create();
      vm.setId(idBuilder.buildId(vmMoRef));
      vm.setName((String) pcResult.getProperty(vmMoRef, "name"));
      fromVmodl(idBuilder, pcResult, vmMoRef, vm);
      return vm;
   }
}
