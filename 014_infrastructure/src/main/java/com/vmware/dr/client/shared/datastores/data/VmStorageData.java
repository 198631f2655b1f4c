/*
 * Immutable pair of a VM reference and the datastore that holds its configuration file. The
 * datastore reference is null when no attached datastore matched the name in the VM's path.
 */
package com.vmware.dr.client.shared.datastores.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Storage of a VM: the datastore that holds its configuration file.
 */
public class VmStorageData {
   private final ManagedObjectReference _vmRef;
   private final ManagedObjectReference _vmConfigDatastoreRef;

   public VmStorageData(ManagedObjectReference vmRef, ManagedObjectReference vmConfigDatastoreRef) {
      _vmRef = vmRef;
      _vmConfigDatastoreRef = vmConfigDatastoreRef;
   }

   public ManagedObjectReference getVmRef() {
      return _vmRef;
   }

   public ManagedObjectReference getVmConfigDatastoreRef() {
      return _vmConfigDatastoreRef;
   }
}
