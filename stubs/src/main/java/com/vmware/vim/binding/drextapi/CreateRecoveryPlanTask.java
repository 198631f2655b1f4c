/* Stand-in for the vmodl bindings: the task that creates a recovery plan (no failure: it succeeded). */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface CreateRecoveryPlanTask extends ManagedObject {

   boolean isComplete();

   MethodFault getFailure();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlan")
   ManagedObjectReference getRecoveryPlan();
}
