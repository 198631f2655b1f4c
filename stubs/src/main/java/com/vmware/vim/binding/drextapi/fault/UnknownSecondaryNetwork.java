/* Stand-in for the vmodl bindings: the recovery-site network of a mapping is not known. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class UnknownSecondaryNetwork extends MethodFault {
}
