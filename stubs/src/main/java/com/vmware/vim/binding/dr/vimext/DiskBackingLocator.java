/* Stand-in for the vmodl bindings: the datastores of a virtual disk on recovery. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

public class DiskBackingLocator extends DeviceBackingLocator {

   public DatastoreLocator[] datastore;

   public DiskBackingLocator() {
   }

   public DatastoreLocator[] getDatastore() {
      return datastore;
   }

   public void setDatastore(DatastoreLocator[] datastore) {
      this.datastore = datastore;
   }
}
