/* Stand-in for the vmodl bindings: the fault-tolerance role of a virtual machine (1 for the primary). */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class FaultToleranceConfigInfo extends DataObjectImpl {

   private int role;

   public int getRole() {
      return role;
   }

   public void setRole(int role) {
      this.role = role;
   }
}
