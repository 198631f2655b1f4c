/* Stand-in for the vmodl bindings: the virtual-volume replication settings of a protection group. */
package com.vmware.vim.binding.dr.vvolProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class GroupSettings extends ProtectionGroup.ReplicationProviderGroupSettings {

   public ReplicationGroupId[] replicationGroups;

   public GroupSettings() {
   }

   public GroupSettings(ReplicationGroupId[] replicationGroups) {
      this.replicationGroups = replicationGroups;
   }

   public ReplicationGroupId[] getReplicationGroups() {
      return replicationGroups;
   }

   public void setReplicationGroups(ReplicationGroupId[] replicationGroups) {
      this.replicationGroups = replicationGroups;
   }
}
