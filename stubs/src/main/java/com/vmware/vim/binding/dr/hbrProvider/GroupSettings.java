/* Stand-in for the vmodl bindings: the host-based replication settings of a protection group. */
package com.vmware.vim.binding.dr.hbrProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class GroupSettings extends ProtectionGroup.ReplicationProviderGroupSettings {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   public ManagedObjectReference[] associatedVm;

   public ManagedObjectReference[] getAssociatedVm() {
      return associatedVm;
   }

   public void setAssociatedVm(ManagedObjectReference[] associatedVm) {
      this.associatedVm = associatedVm;
   }
}
