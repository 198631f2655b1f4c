/* Stand-in for the vmodl bindings: a protection group as the host-based replication provider details it. */
package com.vmware.vim.binding.dr.hbrProvider;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class GroupDetails extends ProtectionGroup.ReplicationProviderGroupDetails {

   private String protectedHmsUuid;
   private String recoveryHmsUuid;
   public AssociatedVmInfo[] associatedVm;
   public int replicationErrors;
   public int replicationWarnings;

   public String getProtectedHmsUuid() {
      return protectedHmsUuid;
   }

   public void setProtectedHmsUuid(String protectedHmsUuid) {
      this.protectedHmsUuid = protectedHmsUuid;
   }

   public String getRecoveryHmsUuid() {
      return recoveryHmsUuid;
   }

   public void setRecoveryHmsUuid(String recoveryHmsUuid) {
      this.recoveryHmsUuid = recoveryHmsUuid;
   }

   public AssociatedVmInfo[] getAssociatedVm() {
      return associatedVm;
   }

   public void setAssociatedVm(AssociatedVmInfo[] associatedVm) {
      this.associatedVm = associatedVm;
   }

   public int getReplicationErrors() {
      return replicationErrors;
   }

   public void setReplicationErrors(int replicationErrors) {
      this.replicationErrors = replicationErrors;
   }

   public int getReplicationWarnings() {
      return replicationWarnings;
   }

   public void setReplicationWarnings(int replicationWarnings) {
      this.replicationWarnings = replicationWarnings;
   }

   /** A virtual machine of the group with its replication state, or the fault that hides it. */
   public static class AssociatedVmInfo extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
      public ManagedObjectReference key;
      public ReplicationInfo replicationInfo;
      public Exception replicationInfoFault;

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ReplicationInfo getReplicationInfo() {
         return replicationInfo;
      }

      public void setReplicationInfo(ReplicationInfo replicationInfo) {
         this.replicationInfo = replicationInfo;
      }

      public Exception getReplicationInfoFault() {
         return replicationInfoFault;
      }

      public void setReplicationInfoFault(Exception replicationInfoFault) {
         this.replicationInfoFault = replicationInfoFault;
      }
   }
}
