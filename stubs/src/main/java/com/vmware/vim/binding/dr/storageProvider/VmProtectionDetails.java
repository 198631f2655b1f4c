/* Stand-in for the vmodl bindings: what the array-based replication provider reports of a protected VM. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.vmodl.MethodFault;

public class VmProtectionDetails extends ProtectedVm.ReplicationProviderVmDetails {

   public MethodFault[] configurationIssue;

   public VmProtectionDetails() {
   }

   public MethodFault[] getConfigurationIssue() {
      return configurationIssue;
   }

   public void setConfigurationIssue(MethodFault[] configurationIssue) {
      this.configurationIssue = configurationIssue;
   }
}
