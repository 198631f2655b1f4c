/* Stand-in for the vmodl bindings: the plan is running or another call changes it. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class RecoveryPlanLocked extends MethodFault {
}
