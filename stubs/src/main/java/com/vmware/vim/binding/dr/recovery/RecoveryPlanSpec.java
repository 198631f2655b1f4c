/* Stand-in for the vmodl bindings: the changes a plan is created or reconfigured with. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class RecoveryPlanSpec extends DataObjectImpl {

   public String name;
   public String description;
   @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectionGroup")
   public ManagedObjectReference[] groupsToAdd;
   @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectionGroup")
   public ManagedObjectReference[] groupsToRemove;
   public SiteSpec localSettings;
   public SiteSpec remoteSettings;
   public CalloutSpec[] calloutSpecs;

   public RecoveryPlanSpec() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public ManagedObjectReference[] getGroupsToAdd() {
      return groupsToAdd;
   }

   public void setGroupsToAdd(ManagedObjectReference[] groupsToAdd) {
      this.groupsToAdd = groupsToAdd;
   }

   public ManagedObjectReference[] getGroupsToRemove() {
      return groupsToRemove;
   }

   public void setGroupsToRemove(ManagedObjectReference[] groupsToRemove) {
      this.groupsToRemove = groupsToRemove;
   }

   public SiteSpec getLocalSettings() {
      return localSettings;
   }

   public void setLocalSettings(SiteSpec localSettings) {
      this.localSettings = localSettings;
   }

   public SiteSpec getRemoteSettings() {
      return remoteSettings;
   }

   public void setRemoteSettings(SiteSpec remoteSettings) {
      this.remoteSettings = remoteSettings;
   }

   public CalloutSpec[] getCalloutSpecs() {
      return calloutSpecs;
   }

   public void setCalloutSpecs(CalloutSpec[] calloutSpecs) {
      this.calloutSpecs = calloutSpecs;
   }

   /** The changes to the settings of one site; test network mappings are removed by their network. */
   public static class SiteSpec extends DataObjectImpl {

      public TestNetworkMapping[] mappingsToAdd;
      public ManagedObjectReference[] mappingsToRemove;
      public RecoveryPlan.KeyedVm[] suspendVmsToAdd;
      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference[] suspendVmsToRemove;

      public SiteSpec() {
      }

      public TestNetworkMapping[] getMappingsToAdd() {
         return mappingsToAdd;
      }

      public void setMappingsToAdd(TestNetworkMapping[] mappingsToAdd) {
         this.mappingsToAdd = mappingsToAdd;
      }

      public ManagedObjectReference[] getMappingsToRemove() {
         return mappingsToRemove;
      }

      public void setMappingsToRemove(ManagedObjectReference[] mappingsToRemove) {
         this.mappingsToRemove = mappingsToRemove;
      }

      public RecoveryPlan.KeyedVm[] getSuspendVmsToAdd() {
         return suspendVmsToAdd;
      }

      public void setSuspendVmsToAdd(RecoveryPlan.KeyedVm[] suspendVmsToAdd) {
         this.suspendVmsToAdd = suspendVmsToAdd;
      }

      public ManagedObjectReference[] getSuspendVmsToRemove() {
         return suspendVmsToRemove;
      }

      public void setSuspendVmsToRemove(ManagedObjectReference[] suspendVmsToRemove) {
         this.suspendVmsToRemove = suspendVmsToRemove;
      }
   }
}
