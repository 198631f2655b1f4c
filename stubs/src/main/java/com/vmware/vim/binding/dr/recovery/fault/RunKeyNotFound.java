/* Stand-in for the vmodl bindings: the fault when no run of a plan has the given key. */
package com.vmware.vim.binding.dr.recovery.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class RunKeyNotFound extends MethodFault {

   public RunKeyNotFound() {
   }
}
