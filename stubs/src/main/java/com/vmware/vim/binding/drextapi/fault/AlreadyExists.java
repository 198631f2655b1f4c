/* Stand-in for the vmodl bindings: an object with this name or key already exists. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExists extends MethodFault {
}
