/* Stand-in for the vmodl bindings: the inventory mappings of a VM conflict. */
package com.vmware.vim.binding.dr.replication.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InventoryConflict extends MethodFault {
}
