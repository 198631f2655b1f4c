/* Stand-in for the vmodl bindings: the recovery plans of a disaster-recovery server and their history. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.drextapi.fault.DirectionError;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotFound;
import com.vmware.vim.binding.drextapi.fault.RecoveryPlanNotFound;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Recovery extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlan")
   ManagedObjectReference[] listPlans();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlanFolder")
   ManagedObjectReference getRecoveryPlanRootFolder();

   @managedObjectType("com.vmware.vim.binding.drextapi.RecoveryPlanHistory")
   ManagedObjectReference getHistory(ManagedObjectReference plan) throws RecoveryPlanNotFound;

   @managedObjectType("com.vmware.vim.binding.drextapi.CreateRecoveryPlanTask")
   ManagedObjectReference createRecoveryPlan(String name, ManagedObjectReference folder,
         ManagedObjectReference[] protectionGroups, String description,
         InventoryMapping.TestNetworkMapping[] testNetworkMappings) throws DirectionError, InvalidArgument,
         ProtectionGroupNotFound, RemoteSiteNotEnabled, StringArgumentTooLong;

   @managedObjectType("com.vmware.vim.binding.drextapi.DeleteRecoveryPlanTask")
   ManagedObjectReference deleteRecoveryPlan(ManagedObjectReference plan);

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference movePlan(ManagedObjectReference plan, ManagedObjectReference folder)
         throws InvalidType, com.vmware.vim.binding.vmodl.fault.InvalidArgument;
}
