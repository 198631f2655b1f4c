/* Stand-in for the vmomi core library: a vmodl package is loaded a second time into the same context. */
package com.vmware.vim.vmomi.core.exception;

public class VmodlAlreadyLoadedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public VmodlAlreadyLoadedException(String message) {
      super(message);
   }
}
