/* Stand-in for the vmodl bindings: the task that removes a protection group. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RemoveProtectionGroupTask extends ManagedObject {

   boolean isComplete();

   TaskInfo[] getResult();
}
