/* Stand-in for the vmodl bindings: the request is malformed or not understood by the server. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class InvalidRequest extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}
