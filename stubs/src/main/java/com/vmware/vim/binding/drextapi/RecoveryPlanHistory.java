/* Stand-in for the vmodl bindings: the past runs of a recovery plan. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RecoveryPlanHistory extends ManagedObject {

   RecoveryResult[] getRecoveryResult(int length);
}
