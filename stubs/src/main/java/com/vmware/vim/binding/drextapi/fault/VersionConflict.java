/* Stand-in for the vmodl bindings: the object changed since it was read. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VersionConflict extends MethodFault {
}
