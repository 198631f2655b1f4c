/* Stand-in for the vmodl bindings: a protection group as the virtual-volume replication provider details it. */
package com.vmware.vim.binding.dr.vvolProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;

public class GroupDetails extends ProtectionGroup.ReplicationProviderGroupDetails {

   public FaultDomainId domain;
   public ReplicationGroupInfo[] replicationGroups;
   public VmDetails[] vmDetails;
   public VmInfo[] unprotectedVms;
   public Faults faults;

   public FaultDomainId getDomain() {
      return domain;
   }

   public void setDomain(FaultDomainId domain) {
      this.domain = domain;
   }

   public ReplicationGroupInfo[] getReplicationGroups() {
      return replicationGroups;
   }

   public void setReplicationGroups(ReplicationGroupInfo[] replicationGroups) {
      this.replicationGroups = replicationGroups;
   }

   public VmDetails[] getVmDetails() {
      return vmDetails;
   }

   public void setVmDetails(VmDetails[] vmDetails) {
      this.vmDetails = vmDetails;
   }

   public VmInfo[] getUnprotectedVms() {
      return unprotectedVms;
   }

   public void setUnprotectedVms(VmInfo[] unprotectedVms) {
      this.unprotectedVms = unprotectedVms;
   }

   public Faults getFaults() {
      return faults;
   }

   public void setFaults(Faults faults) {
      this.faults = faults;
   }

   /** The faults the provider reports for the group as a whole. */
   public static class Faults extends DataObjectImpl {

      public Exception[] errors;
      public Exception[] warnings;

      public Exception[] getErrors() {
         return errors;
      }

      public void setErrors(Exception[] errors) {
         this.errors = errors;
      }

      public Exception[] getWarnings() {
         return warnings;
      }

      public void setWarnings(Exception[] warnings) {
         this.warnings = warnings;
      }
   }
}
