/* Stand-in for the vmodl bindings: the replication state of a virtual machine replicated by host-based replication. */
package com.vmware.vim.binding.dr.hbrProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ReplicationInfo extends DataObjectImpl {

   public String replicationStatus;
   public int currentRpoViolation;
   public Exception configurationError;
   public Exception lastError;

   public String getReplicationStatus() {
      return replicationStatus;
   }

   public void setReplicationStatus(String replicationStatus) {
      this.replicationStatus = replicationStatus;
   }

   public int getCurrentRpoViolation() {
      return currentRpoViolation;
   }

   public void setCurrentRpoViolation(int currentRpoViolation) {
      this.currentRpoViolation = currentRpoViolation;
   }

   public Exception getConfigurationError() {
      return configurationError;
   }

   public void setConfigurationError(Exception configurationError) {
      this.configurationError = configurationError;
   }

   public Exception getLastError() {
      return lastError;
   }

   public void setLastError(Exception lastError) {
      this.lastError = lastError;
   }
}
