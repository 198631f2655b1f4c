/* Stand-in for the vmodl bindings: the protection groups do not all protect in the direction of the plan. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class DirectionError extends MethodFault {
}
