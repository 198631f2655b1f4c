/* Stand-in for the vmodl bindings: no such recovery plan. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class RecoveryPlanNotFound extends MethodFault {
}
