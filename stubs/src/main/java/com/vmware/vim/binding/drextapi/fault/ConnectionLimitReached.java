/* Stand-in for the vmodl bindings: the server takes no more sessions. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ConnectionLimitReached extends MethodFault {
}
