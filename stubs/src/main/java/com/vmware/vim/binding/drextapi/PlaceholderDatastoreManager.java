/* Stand-in for the vmodl bindings: the datastores that hold the placeholders of a site. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface PlaceholderDatastoreManager extends ManagedObject {

   void addDatastore(ManagedObjectReference[] datastores);

   void removeDatastore(ManagedObjectReference[] datastores);

   PlaceholderDatastoreInfo[] getPlaceholderDatastores();

   public static class PlaceholderDatastoreInfo extends DataObjectImpl {

      private ManagedObjectReference key;
      private String name;

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
