/* Stand-in for the vmodl bindings: the protected-site folder of a mapping cannot be mapped. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidPrimaryFolder extends MethodFault {
}
