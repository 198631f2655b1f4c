/* Stand-in for the vmodl bindings: the network has no test network mapping in the plan. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NetworkNotFound extends MethodFault {
}
