/*
 * Stand-in for the vmodl bindings: a resource pool of a compute resource.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ResourcePool extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.ComputeResource")
   ManagedObjectReference getOwner();

   @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
   ManagedObjectReference[] getResourcePool();

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   ManagedObjectReference[] getVm();
}
