/* Stand-in for the vmodl bindings: the inventory mappings of a disaster-recovery site, kept by the protected site. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface InventoryMapper extends InventoryMapperBase {

   void getFolderMappings(Future<FolderMapping[]> result);

   void getResourcePoolMappings(Future<ResourcePoolMapping[]> result);

   void getNetworkMappings(Future<NetworkMapping[]> result);

   void getTestNetworkMappings(Future<TestNetworkMapping[]> result);

   void getStorageProfileMappings(Future<StorageProfileMapping[]> result);

   void addFolderMappings(FolderMapping[] mappings, Future<Void> result);

   void addResourcePoolMappings(ResourcePoolMapping[] mappings, Future<Void> result);

   void addNetworkMappings(NetworkMapping[] mappings, Future<Void> result);

   void addTestNetworkMappings(TestNetworkMapping[] mappings, Future<Void> result);

   void addStorageProfileMappings(StorageProfileMapping[] mappings, Future<Void> result);

   /** Each removal names the mappings by their primary objects. */
   void removeFolderMappings(ManagedObjectReference[] primaryObjects, Future<Void> result);

   void removeResourcePoolMappings(ManagedObjectReference[] primaryObjects, Future<Void> result);

   void removeNetworkMappings(ManagedObjectReference[] primaryObjects, Future<Void> result);

   void removeTestNetworkMappings(ManagedObjectReference[] keys, Future<Void> result);

   void removeStorageProfileMappings(String[] primaryProfileIds, Future<Void> result);

   /** The result is a task whose result is one {@link MappingRecommendation} per VM, in order. */
   void getMappingRecommendations(ManagedObjectReference[] vms, Future<ManagedObjectReference> result);

   public static class MappingRecommendation extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference folder;
      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference resourcePool;
      public NetworkRecommendation[] networkRecommendations;

      public MappingRecommendation() {
      }

      public ManagedObjectReference getFolder() {
         return folder;
      }

      public void setFolder(ManagedObjectReference folder) {
         this.folder = folder;
      }

      public ManagedObjectReference getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(ManagedObjectReference resourcePool) {
         this.resourcePool = resourcePool;
      }

      public NetworkRecommendation[] getNetworkRecommendations() {
         return networkRecommendations;
      }

      public void setNetworkRecommendations(NetworkRecommendation[] networkRecommendations) {
         this.networkRecommendations = networkRecommendations;
      }
   }

   public static class NetworkRecommendation extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference primaryNetwork;
      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference secondaryNetwork;

      public NetworkRecommendation() {
      }

      public ManagedObjectReference getPrimaryNetwork() {
         return primaryNetwork;
      }

      public void setPrimaryNetwork(ManagedObjectReference primaryNetwork) {
         this.primaryNetwork = primaryNetwork;
      }

      public ManagedObjectReference getSecondaryNetwork() {
         return secondaryNetwork;
      }

      public void setSecondaryNetwork(ManagedObjectReference secondaryNetwork) {
         this.secondaryNetwork = secondaryNetwork;
      }
   }
}
