/* Stand-in for the vmodl bindings: a fault that any server method may throw. */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
