/* Stand-in for the vmodl bindings: the recovery-site network of a mapping cannot be mapped to. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidSecondaryNetwork extends MethodFault {
}
