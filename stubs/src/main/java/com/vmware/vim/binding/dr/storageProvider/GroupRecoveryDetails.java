/* Stand-in for the vmodl bindings: what the array-based replication provider reports of a protection group on its recovery site. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class GroupRecoveryDetails extends ProtectionGroup.ReplicationProviderGroupDetails {

   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   public ManagedObjectReference array;
   public DatastoreRecoverySpec[] datastore;
   public RdmRecoverySpec[] rdm;

   public GroupRecoveryDetails() {
   }

   public ManagedObjectReference getArray() {
      return array;
   }

   public void setArray(ManagedObjectReference array) {
      this.array = array;
   }

   public DatastoreRecoverySpec[] getDatastore() {
      return datastore;
   }

   public void setDatastore(DatastoreRecoverySpec[] datastore) {
      this.datastore = datastore;
   }

   public RdmRecoverySpec[] getRdm() {
      return rdm;
   }

   public void setRdm(RdmRecoverySpec[] rdm) {
      this.rdm = rdm;
   }
}
