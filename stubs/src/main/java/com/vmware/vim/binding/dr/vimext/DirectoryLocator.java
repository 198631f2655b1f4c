/* Stand-in for the vmodl bindings: a directory on a recovery datastore. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DirectoryLocator extends DataObjectImpl {

   public String path;
   public DatastoreLocator datastore;

   public DirectoryLocator() {
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public DatastoreLocator getDatastore() {
      return datastore;
   }

   public void setDatastore(DatastoreLocator datastore) {
      this.datastore = datastore;
   }
}
