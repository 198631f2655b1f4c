/* Stand-in for the vmodl bindings: the server failed on an internal error. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InternalError extends MethodFault {
}
