/* Stand-in for the vmodl bindings: a replication provider failed, with the fault it reported. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ReplicationProviderFault extends MethodFault {

   private MethodFault fault;

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault fault) {
      this.fault = fault;
   }
}
