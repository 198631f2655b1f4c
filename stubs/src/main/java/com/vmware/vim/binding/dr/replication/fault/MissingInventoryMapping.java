/* Stand-in for the vmodl bindings: an inventory mapping a VM needs is missing. */
package com.vmware.vim.binding.dr.replication.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class MissingInventoryMapping extends MethodFault {
}
