/* Stand-in for the vmodl bindings: the group still protects virtual machines or datastores. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ProtectionGroupNotEmpty extends MethodFault {
}
