/* Stand-in for the vmodl bindings: the host-based replication details of a protected virtual machine. */
package com.vmware.vim.binding.dr.hbrProvider;

import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ProtectedVmDetails extends ProtectedVm.ReplicationProviderVmDetails {

   @managedObjectType("com.vmware.vim.binding.hms.Group")
   public ManagedObjectReference hmsGroup;
   public ReplicationInfo replicationInfo;
   public Exception replicationInfoFault;

   public ManagedObjectReference getHmsGroup() {
      return hmsGroup;
   }

   public void setHmsGroup(ManagedObjectReference hmsGroup) {
      this.hmsGroup = hmsGroup;
   }

   public ReplicationInfo getReplicationInfo() {
      return replicationInfo;
   }

   public void setReplicationInfo(ReplicationInfo replicationInfo) {
      this.replicationInfo = replicationInfo;
   }

   public Exception getReplicationInfoFault() {
      return replicationInfoFault;
   }

   public void setReplicationInfoFault(Exception replicationInfoFault) {
      this.replicationInfoFault = replicationInfoFault;
   }
}
