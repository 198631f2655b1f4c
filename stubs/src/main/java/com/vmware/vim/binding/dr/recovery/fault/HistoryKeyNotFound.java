/* Stand-in for the vmodl bindings: the fault when no plan history has the given key. */
package com.vmware.vim.binding.dr.recovery.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class HistoryKeyNotFound extends MethodFault {

   public HistoryKeyNotFound() {
   }
}
