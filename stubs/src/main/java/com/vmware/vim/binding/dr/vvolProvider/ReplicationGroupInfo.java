/* Stand-in for the vmodl bindings: a replication group of the virtual-volume replication provider. */
package com.vmware.vim.binding.dr.vvolProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class ReplicationGroupInfo extends DataObjectImpl {

   public ReplicationGroupId replicationGroup;
   public String name;
   public Exception[] warnings;
   public Exception[] errors;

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

   public Exception[] getWarnings() {
      return warnings;
   }

   public void setWarnings(Exception[] warnings) {
      this.warnings = warnings;
   }

   public Exception[] getErrors() {
      return errors;
   }

   public void setErrors(Exception[] errors) {
      this.errors = errors;
   }
}
