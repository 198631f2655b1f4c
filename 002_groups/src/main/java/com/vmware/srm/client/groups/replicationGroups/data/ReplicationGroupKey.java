/*
 * Wraps a ReplicationGroupInfo's id and name as a key for hash-based collections. Equality depends
 * only on the id values of the fault domain and device group inside the ReplicationGroupId, so two
 * keys with the same ids but different names are equal.
 */
package com.vmware.srm.client.groups.replicationGroups.data;

import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

import java.util.Objects;

public class ReplicationGroupKey {
   private ReplicationGroupId _replicationGroupId;
   private String _replicationGroupName;

   public ReplicationGroupKey(ReplicationGroupInfo groupInfo) {
      _replicationGroupId = groupInfo.replicationGroup;
      _replicationGroupName = groupInfo.name;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null || getClass() != obj.getClass()) {
         return false;
      } else {
         ReplicationGroupKey other = (ReplicationGroupKey) obj;
         // Dereferences faultDomainId and deviceGroupId on both keys, so every key compared must
         // have been built from an info whose ids are all non-null.
         return _replicationGroupId.faultDomainId.id.equals(other._replicationGroupId.faultDomainId.id) &&
            _replicationGroupId.deviceGroupId.id.equals(other._replicationGroupId.deviceGroupId.id);
      }
   }

   @Override
   public int hashCode() {
      // Hashes the same two values that equals compares, so equal keys always produce equal hash
      // codes.
      return Objects.hash(_replicationGroupId.faultDomainId.id, _replicationGroupId.deviceGroupId.id);
   }

   public String getReplicationGroupName() {
      return _replicationGroupName;
   }

   public ReplicationGroupId getReplicationGroup() {
      return _replicationGroupId;
   }
}
