/* Stand-in for the vmodl bindings: a virtual machine of a vVol replication group. */
package com.vmware.vim.binding.drextapi.vvol;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class VmInfo extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   private ManagedObjectReference key;
   private String name;

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference key) {
      this.key = key;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
