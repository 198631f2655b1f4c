/* Stand-in for the vmodl bindings: a virtual machine's replication groups do not allow its protection. */
package com.vmware.vim.binding.dr.vvolProvider.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VmReplicationGroupError extends MethodFault {
}
