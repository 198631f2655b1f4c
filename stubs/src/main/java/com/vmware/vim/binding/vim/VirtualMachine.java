/*
 * Stand-in for the vmodl bindings: a virtual machine and its state enums.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

/**
 * Only a few property getters; the vim binding's VirtualMachine also has many more properties,
 * such as its name and snapshots, and operations such as powering on.
 */
public interface VirtualMachine extends ManagedEntity {

   enum PowerState { poweredOff, poweredOn, suspended }

   enum FaultToleranceState { notConfigured, disabled, enabled, needSecondary, starting, running }

   ConfigInfo getConfig();

   Summary getSummary();

   RuntimeInfo getRuntime();

   GuestInfo getGuest();

   @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
   ManagedObjectReference getResourcePool();

   @managedObjectType("com.vmware.vim.binding.vim.VirtualApp")
   ManagedObjectReference getParentVApp();

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   ManagedObjectReference[] getDatastore();

   @managedObjectType("com.vmware.vim.binding.vim.Network")
   ManagedObjectReference[] getNetwork();
}
