/* Stand-in for the vmodl bindings: the folder of a VM has no mapping. */
package com.vmware.vim.binding.dr.replication.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MissingFolderMapping extends MissingInventoryMapping {

   private ManagedObjectReference folder;
   private String folderName;

   public MissingFolderMapping() {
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
}
