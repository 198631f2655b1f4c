/* Stand-in for the vmodl bindings: a datastore that exists on the recovery site. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ExistingDatastoreLocator extends DatastoreLocator {

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   public ManagedObjectReference datastore;

   public ExistingDatastoreLocator() {
   }

   public ExistingDatastoreLocator(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }
}
