/* Stand-in for the vmodl bindings: a virtual machine as the virtual-volume replication provider sees it. */
package com.vmware.vim.binding.dr.vvolProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class VmInfo extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   public ManagedObjectReference key;
   public String name;
   public ReplicationGroupInfo[] replicationGroups;
   public Exception[] warnings;
   public Exception[] errors;

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference key) {
      this.key = key;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ReplicationGroupInfo[] getReplicationGroups() {
      return replicationGroups;
   }

   public void setReplicationGroups(ReplicationGroupInfo[] replicationGroups) {
      this.replicationGroups = replicationGroups;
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
