/* Stand-in for the vmodl bindings: a datastore backed by replicated storage devices of an array pair. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ReplicatedDatastore extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   public ManagedObjectReference datastore;
   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   public ManagedObjectReference array;
   public StorageDevicePartition[] extent;

   public ReplicatedDatastore() {
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public ManagedObjectReference getArray() {
      return array;
   }

   public void setArray(ManagedObjectReference array) {
      this.array = array;
   }

   public StorageDevicePartition[] getExtent() {
      return extent;
   }

   public void setExtent(StorageDevicePartition[] extent) {
      this.extent = extent;
   }
}
