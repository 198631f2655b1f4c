/* Stand-in for the vmodl bindings: neither the folder nor the resource pool of a VM has a mapping. */
package com.vmware.vim.binding.dr.replication.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MissingFolderAndResourcePoolMapping extends MissingInventoryMapping {

   private ManagedObjectReference folder;
   private String folderName;
   private ManagedObjectReference resourcePool;
   private String resourcePoolName;

   public MissingFolderAndResourcePoolMapping() {
   }

   public ManagedObjectReference getFolder() {
      return folder;
   }

   public void setFolder(ManagedObjectReference folder) {
      this.folder = folder;
   }

   public String getFolderName() {
      return folderName;
   }

   public void setFolderName(String folderName) {
      this.folderName = folderName;
   }

   public ManagedObjectReference getResourcePool() {
      return resourcePool;
   }

   public void setResourcePool(ManagedObjectReference resourcePool) {
      this.resourcePool = resourcePool;
   }

   public String getResourcePoolName() {
      return resourcePoolName;
   }

   public void setResourcePoolName(String resourcePoolName) {
      this.resourcePoolName = resourcePoolName;
   }
}
