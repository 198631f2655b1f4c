/* Stand-in for the vmodl bindings: the replication groups of a vVol protection group and their virtual machines that it does not protect yet. */
package com.vmware.vim.binding.drextapi.vvol;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class GroupDetails extends DataObjectImpl {

   private ReplicationGroupInfo[] replicationGroups;
   private VmInfo[] unprotectedVms;

   public ReplicationGroupInfo[] getReplicationGroups() {
      return replicationGroups;
   }

   public void setReplicationGroups(ReplicationGroupInfo[] replicationGroups) {
      this.replicationGroups = replicationGroups;
   }

   public VmInfo[] getUnprotectedVms() {
      return unprotectedVms;
   }

   public void setUnprotectedVms(VmInfo[] unprotectedVms) {
      this.unprotectedVms = unprotectedVms;
   }
}
