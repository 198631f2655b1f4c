/* Stand-in for the vmodl bindings: the change conflicts with the dependencies between the virtual machines of a plan. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class DependencyConflict extends MethodFault {
}
