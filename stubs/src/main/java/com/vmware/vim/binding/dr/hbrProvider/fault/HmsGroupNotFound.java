/* Stand-in for the vmodl bindings: the replication server knows no replication group for a virtual machine. */
package com.vmware.vim.binding.dr.hbrProvider.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class HmsGroupNotFound extends MethodFault {

   private String vmName;

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
