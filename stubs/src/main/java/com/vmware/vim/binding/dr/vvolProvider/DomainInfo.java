/* Stand-in for the vmodl bindings: a fault domain of the virtual-volume replication provider. */
package com.vmware.vim.binding.dr.vvolProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;

public class DomainInfo extends DataObjectImpl {

   public FaultDomainId id;
   public String name;
   public String description;
   private ReplicationGroupInfo[] sourceReplicationGroups;
   public Exception[] warnings;
   public Exception[] errors;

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

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public ReplicationGroupInfo[] getSourceReplicationGroups() {
      return sourceReplicationGroups;
   }

   public void setSourceReplicationGroups(ReplicationGroupInfo[] sourceReplicationGroups) {
      this.sourceReplicationGroups = sourceReplicationGroups;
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
