/*
 * Stand-in for the vmodl bindings: a network.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Network extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.HostSystem")
   ManagedObjectReference[] getHost();

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   ManagedObjectReference[] getVm();
}
