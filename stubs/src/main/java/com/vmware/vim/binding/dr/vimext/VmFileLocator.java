/* Stand-in for the vmodl bindings: a file in a directory on a recovery datastore. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VmFileLocator extends DataObjectImpl {

   public String fileName;
   public DirectoryLocator directory;

   public VmFileLocator() {
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public DirectoryLocator getDirectory() {
      return directory;
   }

   public void setDirectory(DirectoryLocator directory) {
      this.directory = directory;
   }
}
