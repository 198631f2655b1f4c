/* Stand-in for the vmodl bindings: the object is not found. */
package com.vmware.vim.binding.dr.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotFound extends MethodFault {
}
