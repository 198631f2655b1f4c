/* Stand-in for the vmodl bindings: what the array-based provider reports of a consistency group of a storage-policy protection group. */
package com.vmware.vim.binding.dr.spAbrProvider;

import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.DatastoreRecoverySpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class CgDetails extends StorageProfileProtectionGroup.ReplicationProviderCgDetails {

   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   private ManagedObjectReference protectedArrayPair;
   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   private ManagedObjectReference recoveryArrayPair;
   private DatastoreRecoverySpec[] datastoreRecoverySpecs;

   public CgDetails() {
   }

   public ManagedObjectReference getProtectedArrayPair() {
      return protectedArrayPair;
   }

   public void setProtectedArrayPair(ManagedObjectReference protectedArrayPair) {
      this.protectedArrayPair = protectedArrayPair;
   }

   public ManagedObjectReference getRecoveryArrayPair() {
      return recoveryArrayPair;
   }

   public void setRecoveryArrayPair(ManagedObjectReference recoveryArrayPair) {
      this.recoveryArrayPair = recoveryArrayPair;
   }

   public DatastoreRecoverySpec[] getDatastoreRecoverySpecs() {
      return datastoreRecoverySpecs;
   }

   public void setDatastoreRecoverySpecs(DatastoreRecoverySpec[] datastoreRecoverySpecs) {
      this.datastoreRecoverySpecs = datastoreRecoverySpecs;
   }
}
