/* Stand-in for the vmodl bindings: a problem with the protection of a datastore. */
package com.vmware.vim.binding.dr.storageProvider.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class DatastoreProtectionIssue extends ProtectionIssue {

   private static final long serialVersionUID = 1L;

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   private ManagedObjectReference datastore;

   public DatastoreProtectionIssue() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }
}
