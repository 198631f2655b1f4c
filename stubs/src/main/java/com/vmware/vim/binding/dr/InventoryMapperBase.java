/* Stand-in for the vmodl bindings: the inventory mappings of a disaster-recovery site. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface InventoryMapperBase extends ManagedObject {

   /** A network and the network that replaces it in a test recovery (none: an isolated one). */
   public static class TestNetworkMapping extends DataObjectImpl {

      public ManagedObjectReference key;
      public ManagedObjectReference testNetwork;

      public TestNetworkMapping() {
      }

      public TestNetworkMapping(ManagedObjectReference key, ManagedObjectReference testNetwork) {
         this.key = key;
         this.testNetwork = testNetwork;
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ManagedObjectReference getTestNetwork() {
         return testNetwork;
      }

      public void setTestNetwork(ManagedObjectReference testNetwork) {
         this.testNetwork = testNetwork;
      }
   }

   public static class FolderMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference primaryObject;
      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference secondaryObject;

      public FolderMapping() {
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }
   }

   public static class ResourcePoolMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference primaryObject;
      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference secondaryObject;
      public String key;

      public ResourcePoolMapping() {
      }

      public ResourcePoolMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject, String key) {
         this.primaryObject = primaryObject;
         this.secondaryObject = secondaryObject;
         this.key = key;
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }
   }

   public static class NetworkMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference primaryObject;
      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference secondaryObject;
      public String key;

      public NetworkMapping() {
      }

      public NetworkMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject, String key) {
         this.primaryObject = primaryObject;
         this.secondaryObject = secondaryObject;
         this.key = key;
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }
   }

   /** A storage policy of a site's VC. */
   public static class StorageProfile extends DataObjectImpl {

      public String profileId;
      public String siteId;

      public StorageProfile() {
      }

      public StorageProfile(String profileId, String siteId) {
         this.profileId = profileId;
         this.siteId = siteId;
      }

      public String getProfileId() {
         return profileId;
      }

      public void setProfileId(String profileId) {
         this.profileId = profileId;
      }

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }
   }

   public static class StorageProfileMapping extends DataObjectImpl {

      public StorageProfile primaryObject;
      public StorageProfile secondaryObject;
      public String key;

      public StorageProfileMapping() {
      }

      public StorageProfileMapping(StorageProfile primaryObject, StorageProfile secondaryObject, String key) {
         this.primaryObject = primaryObject;
         this.secondaryObject = secondaryObject;
         this.key = key;
      }

      public StorageProfile getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(StorageProfile primaryObject) {
         this.primaryObject = primaryObject;
      }

      public StorageProfile getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(StorageProfile secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }
   }

   /** A mapping the paired site made for placeholders; the names stand in for objects this site cannot see. */
   public static class PlaceholderFolderMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference primaryObject;
      public String primaryObjectName;
      @managedObjectType("com.vmware.vim.binding.vim.Folder")
      public ManagedObjectReference secondaryObject;
      public String secondaryObjectName;

      public PlaceholderFolderMapping() {
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public String getPrimaryObjectName() {
         return primaryObjectName;
      }

      public void setPrimaryObjectName(String primaryObjectName) {
         this.primaryObjectName = primaryObjectName;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getSecondaryObjectName() {
         return secondaryObjectName;
      }

      public void setSecondaryObjectName(String secondaryObjectName) {
         this.secondaryObjectName = secondaryObjectName;
      }
   }

   public static class PlaceholderResourcePoolMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference primaryObject;
      public String primaryObjectName;
      @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
      public ManagedObjectReference secondaryObject;
      public String secondaryObjectName;

      public PlaceholderResourcePoolMapping() {
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public String getPrimaryObjectName() {
         return primaryObjectName;
      }

      public void setPrimaryObjectName(String primaryObjectName) {
         this.primaryObjectName = primaryObjectName;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getSecondaryObjectName() {
         return secondaryObjectName;
      }

      public void setSecondaryObjectName(String secondaryObjectName) {
         this.secondaryObjectName = secondaryObjectName;
      }
   }

   public static class PlaceholderNetworkMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference primaryObject;
      public String primaryObjectName;
      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference secondaryObject;
      public String secondaryObjectName;

      public PlaceholderNetworkMapping() {
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public String getPrimaryObjectName() {
         return primaryObjectName;
      }

      public void setPrimaryObjectName(String primaryObjectName) {
         this.primaryObjectName = primaryObjectName;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getSecondaryObjectName() {
         return secondaryObjectName;
      }

      public void setSecondaryObjectName(String secondaryObjectName) {
         this.secondaryObjectName = secondaryObjectName;
      }
   }

   public static class PlaceholderStorageProfileMapping extends DataObjectImpl {

      public StorageProfile primaryObject;
      public String primaryObjectName;
      public StorageProfile secondaryObject;
      public String secondaryObjectName;

      public PlaceholderStorageProfileMapping() {
      }

      public StorageProfile getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(StorageProfile primaryObject) {
         this.primaryObject = primaryObject;
      }

      public String getPrimaryObjectName() {
         return primaryObjectName;
      }

      public void setPrimaryObjectName(String primaryObjectName) {
         this.primaryObjectName = primaryObjectName;
      }

      public StorageProfile getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(StorageProfile secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public String getSecondaryObjectName() {
         return secondaryObjectName;
      }

      public void setSecondaryObjectName(String secondaryObjectName) {
         this.secondaryObjectName = secondaryObjectName;
      }
   }
}
