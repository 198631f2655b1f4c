/* Stand-in for the vmodl bindings: the root resource pools, storage policies and tags of a protected datastore. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ProtectedDatastoreInfo extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
   private ManagedObjectReference[] rootResourcePools;
   private String[] storageProfiles;
   private TagCategoryInfo[] tags;

   public ProtectedDatastoreInfo() {
   }

   public ManagedObjectReference[] getRootResourcePools() {
      return rootResourcePools;
   }

   public void setRootResourcePools(ManagedObjectReference[] rootResourcePools) {
      this.rootResourcePools = rootResourcePools;
   }

   public String[] getStorageProfiles() {
      return storageProfiles;
   }

   public void setStorageProfiles(String[] storageProfiles) {
      this.storageProfiles = storageProfiles;
   }

   public TagCategoryInfo[] getTags() {
      return tags;
   }

   public void setTags(TagCategoryInfo[] tags) {
      this.tags = tags;
   }
}
