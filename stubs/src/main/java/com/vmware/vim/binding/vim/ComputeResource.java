/*
 * Stand-in for the vmodl bindings: hosts with their root resource pool.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ComputeResource extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.HostSystem")
   ManagedObjectReference[] getHost();

   @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
   ManagedObjectReference getResourcePool();

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   ManagedObjectReference[] getDatastore();

   @managedObjectType("com.vmware.vim.binding.vim.Network")
   ManagedObjectReference[] getNetwork();
}
