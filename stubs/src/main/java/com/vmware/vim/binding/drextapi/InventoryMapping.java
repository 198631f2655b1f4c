/* Stand-in for the vmodl bindings: the inventory mappings of a site (primary: local object, secondary: paired-site object). */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface InventoryMapping extends ManagedObject {

   void addFolderMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject);

   void addResourcePoolMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject);

   void addNetworkMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject);

   void addTestNetworkMapping(ManagedObjectReference network, ManagedObjectReference testNetwork);

   void removeFolderMapping(ManagedObjectReference primaryObject);

   void removeResourcePoolMapping(ManagedObjectReference primaryObject);

   void removeNetworkMapping(ManagedObjectReference primaryObject);

   void removeTestNetworkMapping(ManagedObjectReference network);

   FolderMapping[] getFolderMappings();

   ResourcePoolMapping[] getResourcePoolMappings();

   NetworkMapping[] getNetworkMappings();

   TestNetworkMapping[] getTestNetworkMappings();

   public static class Mapping extends DataObjectImpl {

      private ManagedObjectReference primaryObject;
      private ManagedObjectReference secondaryObject;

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

   public static class FolderMapping extends Mapping {
   }

   public static class ResourcePoolMapping extends Mapping {
   }

   public static class NetworkMapping extends Mapping {
   }

   /** A recovery-site network and the network that replaces it in a test recovery. */
   public static class TestNetworkMapping extends DataObjectImpl {

      private ManagedObjectReference key;
      private ManagedObjectReference testNetwork;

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
}
