/* Stand-in for the vmodl bindings: a fault about one virtual machine of the virtual-volume replication provider. */
package com.vmware.vim.binding.dr.vvolProvider.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VvolVmFault extends MethodFault {

   private String vmName;

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
