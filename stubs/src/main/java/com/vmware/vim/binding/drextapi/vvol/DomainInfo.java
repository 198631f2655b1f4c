/* Stand-in for the vmodl bindings: a vVol fault domain and its source replication groups. */
package com.vmware.vim.binding.drextapi.vvol;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;

public class DomainInfo extends DataObjectImpl {

   private FaultDomainId id;
   private String name;
   private ReplicationGroupInfo[] sourceReplicationGroups;

   public FaultDomainId getId() {
      return id;
   }

   public void setId(FaultDomainId id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ReplicationGroupInfo[] getSourceReplicationGroups() {
      return sourceReplicationGroups;
   }

   public void setSourceReplicationGroups(ReplicationGroupInfo[] sourceReplicationGroups) {
      this.sourceReplicationGroups = sourceReplicationGroups;
   }
}
