/* Stand-in for the vmodl bindings: a folder of recovery plans. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface RecoveryPlanFolder extends ManagedObject {

   String getName();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlanFolder")
   ManagedObjectReference[] listChildRecoveryPlanFolders();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlan")
   ManagedObjectReference[] listChildRecoveryPlans();

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference createFolder(String name) throws StringArgumentTooLong;

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference moveFolder(ManagedObjectReference destination);

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference destroyFolder();
}
