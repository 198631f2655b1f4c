/* Stand-in for the vmodl bindings: the operation is not supported by the server or object. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}
