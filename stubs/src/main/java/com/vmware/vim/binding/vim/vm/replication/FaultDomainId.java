/* Stand-in for the vmodl bindings: the id of a fault domain of replicated storage. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class FaultDomainId extends DataObjectImpl {

   public String id;

   public FaultDomainId() {
   }

   public FaultDomainId(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}
