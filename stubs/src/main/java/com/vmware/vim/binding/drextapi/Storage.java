/* Stand-in for the vmodl bindings: the array-based replication of a disaster-recovery server. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Storage extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.drextapi.DiscoverDevicesTask")
   ManagedObjectReference discoverDevices();

   @managedObjectType("com.vmware.vim.binding.drextapi.ArrayManager")
   ManagedObjectReference[] queryArrayManagers();
}
