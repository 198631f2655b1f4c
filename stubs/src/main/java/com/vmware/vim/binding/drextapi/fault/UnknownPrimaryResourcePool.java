/* Stand-in for the vmodl bindings: the protected-site resource pool of a mapping is not known. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class UnknownPrimaryResourcePool extends MethodFault {
}
