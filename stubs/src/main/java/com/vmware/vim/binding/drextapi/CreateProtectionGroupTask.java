/* Stand-in for the vmodl bindings: the task that creates a protection group. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface CreateProtectionGroupTask extends ManagedObject {

   boolean isComplete();

   TaskInfo getResult();

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroup")
   ManagedObjectReference getProtectionGroup();
}
