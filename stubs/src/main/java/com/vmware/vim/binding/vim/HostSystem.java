/*
 * Stand-in for the vmodl bindings: a host.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface HostSystem extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   ManagedObjectReference[] getVm();

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   ManagedObjectReference[] getDatastore();

   @managedObjectType("com.vmware.vim.binding.vim.Network")
   ManagedObjectReference[] getNetwork();
}
