/* Stand-in for the vmodl bindings: the array-based replication provider of a disaster-recovery server. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface StorageProvider extends ManagedObject {

   /** The array pairs that have datastore groups no protection group holds yet. */
   void queryUnassignedDatastoreGroupArrays(Future<ManagedObjectReference[]> result);

   void queryUnassignedDatastoreGroups(ManagedObjectReference arrayPair, Future<DatastoreGroup[]> result);
}
