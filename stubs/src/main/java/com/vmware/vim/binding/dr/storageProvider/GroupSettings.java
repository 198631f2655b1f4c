/* Stand-in for the vmodl bindings: the array-based replication settings of a protection group, its array pair and datastores. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class GroupSettings extends ProtectionGroup.ReplicationProviderGroupSettings {

   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   public ManagedObjectReference array;
   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   public ManagedObjectReference[] datastore;

   public GroupSettings() {
   }

   public ManagedObjectReference getArray() {
      return array;
   }

   public void setArray(ManagedObjectReference array) {
      this.array = array;
   }

   public ManagedObjectReference[] getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference[] datastore) {
      this.datastore = datastore;
   }
}
