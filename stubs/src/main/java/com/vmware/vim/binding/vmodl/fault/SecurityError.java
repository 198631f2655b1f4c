/* Stand-in for the vmodl bindings: the call is not permitted for the session. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SecurityError extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}
