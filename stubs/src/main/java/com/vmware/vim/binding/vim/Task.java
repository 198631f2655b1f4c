/* Stand-in for the vmodl bindings: a long-running operation on a server. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Task extends ManagedObject {

   void getInfo(Future<TaskInfo> result);
}
