/* Stand-in for the vmodl bindings: a vApp, a resource pool that holds VMs as one application. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface VirtualApp extends ResourcePool {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualApp")
   ManagedObjectReference getParentVApp();

   @managedObjectType("com.vmware.vim.binding.vim.Folder")
   ManagedObjectReference getParentFolder();
}
