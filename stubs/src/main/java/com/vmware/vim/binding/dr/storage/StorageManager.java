/* Stand-in for the vmodl bindings: the storage manager of a disaster-recovery server, with its adapters and array managers. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.dr.fault.MultipleFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface StorageManager extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.dr.storage.StorageAdapter")
   ManagedObjectReference[] getAdapter();

   @managedObjectType("com.vmware.vim.binding.dr.storage.ArrayManager")
   ManagedObjectReference[] getArrayManager();

   MultipleFault getAdapterFault();

   void reloadAdapters(Future<ManagedObjectReference> result);

   void createArrayManager(String name, ManagedObjectReference adapter, AdapterConnectionSpec[] connectionSpec,
         Future<ManagedObjectReference> result);

   void deleteArrayManager(ManagedObjectReference arrayManager, Future<ManagedObjectReference> result);

   void findArrayManager(String adapterUuid, String arrayKey, Future<ManagedObjectReference> result);
}
