/* Stand-in for the vmodl bindings: the recovery-site folder of a mapping is not known. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class UnknownSecondaryFolder extends MethodFault {
}
