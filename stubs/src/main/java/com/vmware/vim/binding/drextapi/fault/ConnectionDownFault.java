/* Stand-in for the vmodl bindings: the connection to the paired site is down. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ConnectionDownFault extends MethodFault {
}
