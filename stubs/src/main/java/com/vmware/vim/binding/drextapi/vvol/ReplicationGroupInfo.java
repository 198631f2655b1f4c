/* Stand-in for the vmodl bindings: a vVol replication group. */
package com.vmware.vim.binding.drextapi.vvol;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class ReplicationGroupInfo extends DataObjectImpl {

   private ReplicationGroupId replicationGroup;
   private String name;

   public ReplicationGroupId getReplicationGroup() {
      return replicationGroup;
   }

   public void setReplicationGroup(ReplicationGroupId replicationGroup) {
      this.replicationGroup = replicationGroup;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
