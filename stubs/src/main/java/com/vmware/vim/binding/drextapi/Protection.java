/* Stand-in for the vmodl bindings: the protection groups of a disaster-recovery server and what they can protect. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotEmpty;
import com.vmware.vim.binding.drextapi.fault.ReplicationProviderFault;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Protection extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroup")
   ManagedObjectReference[] listProtectionGroups();

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroupFolder")
   ManagedObjectReference getProtectionGroupRootFolder();

   InventoryMappingInfo listInventoryMappings();

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   ManagedObjectReference[] listUnassignedReplicatedDatastores();

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   ManagedObjectReference[] listUnassignedReplicatedVms(String replicationType) throws InvalidArgument;

   @managedObjectType("com.vmware.vim.binding.drextapi.CreateProtectionGroupTask")
   ManagedObjectReference createAbrProtectionGroup(ManagedObjectReference folder, String name,
         String description, ManagedObjectReference[] datastores);

   @managedObjectType("com.vmware.vim.binding.drextapi.CreateProtectionGroupTask")
   ManagedObjectReference createHbrProtectionGroup2(ManagedObjectReference folder, String name,
         String description, ManagedObjectReference[] vms);

   @managedObjectType("com.vmware.vim.binding.drextapi.CreateProtectionGroupTask")
   ManagedObjectReference createVvolProtectionGroup(ManagedObjectReference folder, String name,
         String description, ReplicationGroupId[] replicationGroups);

   @managedObjectType("com.vmware.vim.binding.drextapi.RemoveProtectionGroupTask")
   ManagedObjectReference removeProtectionGroup(ManagedObjectReference group) throws ProtectionGroupNotEmpty,
         ConnectionDownFault, ReplicationProviderFault;

   /** The local objects that have an inventory mapping, by kind (test networks: recovery-site networks). */
   public static class InventoryMappingInfo extends DataObjectImpl {

      public ManagedObjectReference[] folders;
      public ManagedObjectReference[] pools;
      public ManagedObjectReference[] networks;
      public ManagedObjectReference[] testNetworks;

      public ManagedObjectReference[] getFolders() {
         return folders;
      }

      public void setFolders(ManagedObjectReference[] folders) {
         this.folders = folders;
      }

      public ManagedObjectReference[] getPools() {
         return pools;
      }

      public void setPools(ManagedObjectReference[] pools) {
         this.pools = pools;
      }

      public ManagedObjectReference[] getNetworks() {
         return networks;
      }

      public void setNetworks(ManagedObjectReference[] networks) {
         this.networks = networks;
      }

      public ManagedObjectReference[] getTestNetworks() {
         return testNetworks;
      }

      public void setTestNetworks(ManagedObjectReference[] testNetworks) {
         this.testNetworks = testNetworks;
      }
   }
}
