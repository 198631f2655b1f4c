/* Stand-in for the vmodl bindings: the recovery-site resource pool of a mapping is not known. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class UnknownSecondaryResourcePool extends MethodFault {
}
