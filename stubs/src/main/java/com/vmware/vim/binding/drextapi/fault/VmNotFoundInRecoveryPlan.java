/* Stand-in for the vmodl bindings: the virtual machine is not in the plan. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VmNotFoundInRecoveryPlan extends MethodFault {
}
