/* Stand-in for the vmodl bindings: an argument of the call is not valid. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidArgument extends MethodFault {
}
