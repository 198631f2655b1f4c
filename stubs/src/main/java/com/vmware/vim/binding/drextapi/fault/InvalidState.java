/* Stand-in for the vmodl bindings: the object is not in a state that allows the call. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidState extends MethodFault {
}
