/*
 * Stand-in for the vmodl bindings: a datacenter with its folders.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Datacenter extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.Folder")
   ManagedObjectReference getVmFolder();

   @managedObjectType("com.vmware.vim.binding.vim.Folder")
   ManagedObjectReference getHostFolder();

   @managedObjectType("com.vmware.vim.binding.vim.Folder")
   ManagedObjectReference getNetworkFolder();

   @managedObjectType("com.vmware.vim.binding.vim.Folder")
   ManagedObjectReference getDatastoreFolder();

   @managedObjectType("com.vmware.vim.binding.vim.Network")
   ManagedObjectReference[] getNetwork();

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   ManagedObjectReference[] getDatastore();
}
