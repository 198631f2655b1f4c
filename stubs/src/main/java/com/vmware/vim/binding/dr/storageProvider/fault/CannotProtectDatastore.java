/* Stand-in for the vmodl bindings: a datastore cannot be protected. */
package com.vmware.vim.binding.dr.storageProvider.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class CannotProtectDatastore extends ProtectionIssue {

   private static final long serialVersionUID = 1L;

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   private ManagedObjectReference datastore;

   public CannotProtectDatastore() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }
}
