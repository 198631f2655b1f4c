/* Stand-in for the vmodl bindings: a name is not valid. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidName extends MethodFault {
}
