/* Stand-in for the vmodl bindings: the task that deletes a recovery plan (no failure: it succeeded). */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface DeleteRecoveryPlanTask extends ManagedObject {

   boolean isComplete();

   MethodFault getFailure();
}
