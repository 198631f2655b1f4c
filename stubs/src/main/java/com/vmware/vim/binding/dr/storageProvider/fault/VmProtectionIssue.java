/* Stand-in for the vmodl bindings: a problem with the protection of a VM. */
package com.vmware.vim.binding.dr.storageProvider.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class VmProtectionIssue extends ProtectionIssue {

   private static final long serialVersionUID = 1L;

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   private ManagedObjectReference vm;

   public VmProtectionIssue() {
   }

   public ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }
}
