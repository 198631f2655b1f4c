/* Stand-in for the vmodl bindings: a vVol replication group with its virtual machines that no group protects. */
package com.vmware.vim.binding.drextapi.vvol;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class UnprotectedVmInfo extends DataObjectImpl {

   private ReplicationGroupInfo replicationGroup;
   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroup")
   private ManagedObjectReference protectionGroup;
   private VmInfo[] unprotectedVms;

   public ReplicationGroupInfo getReplicationGroup() {
      return replicationGroup;
   }

   public void setReplicationGroup(ReplicationGroupInfo replicationGroup) {
      this.replicationGroup = replicationGroup;
   }

   public ManagedObjectReference getProtectionGroup() {
      return protectionGroup;
   }

   public void setProtectionGroup(ManagedObjectReference protectionGroup) {
      this.protectionGroup = protectionGroup;
   }

   public VmInfo[] getUnprotectedVms() {
      return unprotectedVms;
   }

   public void setUnprotectedVms(VmInfo[] unprotectedVms) {
      this.unprotectedVms = unprotectedVms;
   }
}
