/* Stand-in for the vmodl bindings: no such protection group. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ProtectionGroupNotFound extends MethodFault {
}
