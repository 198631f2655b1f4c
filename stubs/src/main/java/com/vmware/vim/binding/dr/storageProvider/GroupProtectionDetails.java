/* Stand-in for the vmodl bindings: what the array-based replication provider reports of a protection group on its protected site. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storage.ReplicatedDatastore;
import com.vmware.vim.binding.dr.storage.ReplicatedRdm;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class GroupProtectionDetails extends ProtectionGroup.ReplicationProviderGroupDetails {

   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   public ManagedObjectReference array;
   @managedObjectType("com.vmware.vim.binding.vim.Datastore")
   public ManagedObjectReference[] datastore;
   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   public ManagedObjectReference[] vm;
   public DatastoreGroup[] datastoreGroup;
   public ReplicatedDatastore[] replicatedDatastore;
   public ReplicatedRdm[] replicatedRdm;
   public MethodFault[] configurationIssue;

   public GroupProtectionDetails() {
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

   public ManagedObjectReference[] getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference[] vm) {
      this.vm = vm;
   }

   public DatastoreGroup[] getDatastoreGroup() {
      return datastoreGroup;
   }

   public void setDatastoreGroup(DatastoreGroup[] datastoreGroup) {
      this.datastoreGroup = datastoreGroup;
   }

   public ReplicatedDatastore[] getReplicatedDatastore() {
      return replicatedDatastore;
   }

   public void setReplicatedDatastore(ReplicatedDatastore[] replicatedDatastore) {
      this.replicatedDatastore = replicatedDatastore;
   }

   public ReplicatedRdm[] getReplicatedRdm() {
      return replicatedRdm;
   }

   public void setReplicatedRdm(ReplicatedRdm[] replicatedRdm) {
      this.replicatedRdm = replicatedRdm;
   }

   public MethodFault[] getConfigurationIssue() {
      return configurationIssue;
   }

   public void setConfigurationIssue(MethodFault[] configurationIssue) {
      this.configurationIssue = configurationIssue;
   }
}
