/* Stand-in for the vmodl bindings: the task that protects or unprotects virtual machines (one result per virtual machine). */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProtectionTask extends ManagedObject {

   boolean isComplete();

   TaskInfo[] getResult();
}
