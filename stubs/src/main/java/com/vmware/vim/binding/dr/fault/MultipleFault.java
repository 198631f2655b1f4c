/* Stand-in for the vmodl bindings: several faults at once. */
package com.vmware.vim.binding.dr.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class MultipleFault extends MethodFault {

   private MethodFault[] faults;

   public MultipleFault() {
   }

   public MethodFault[] getFaults() {
      return faults;
   }

   public void setFaults(MethodFault[] faults) {
      this.faults = faults;
   }
}
