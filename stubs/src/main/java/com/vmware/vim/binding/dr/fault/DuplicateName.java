/* Stand-in for the vmodl bindings: an object of that name already exists. */
package com.vmware.vim.binding.dr.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class DuplicateName extends MethodFault {
}
