/* Stand-in for the vmodl bindings: a VM on the storage of a consistency group that the group does not protect. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class PiggybackVmInfo extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   public ManagedObjectReference vmRef;
   public String name;

   public PiggybackVmInfo() {
   }

   public ManagedObjectReference getVmRef() {
      return vmRef;
   }

   public void setVmRef(ManagedObjectReference vmRef) {
      this.vmRef = vmRef;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
