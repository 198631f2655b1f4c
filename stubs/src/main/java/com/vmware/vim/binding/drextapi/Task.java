/* Stand-in for the vmodl bindings: a task of the public API. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {

   boolean isComplete();

   TaskInfo getTaskInfo();
}
