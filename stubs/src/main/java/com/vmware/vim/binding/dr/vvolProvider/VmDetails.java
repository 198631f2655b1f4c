/* Stand-in for the vmodl bindings: the virtual-volume replication details of a protected virtual machine. */
package com.vmware.vim.binding.dr.vvolProvider;

import com.vmware.vim.binding.dr.replication.ProtectedVm;

public class VmDetails extends ProtectedVm.ReplicationProviderVmDetails {

   public VmInfo sourceVmInfo;

   public VmInfo getSourceVmInfo() {
      return sourceVmInfo;
   }

   public void setSourceVmInfo(VmInfo sourceVmInfo) {
      this.sourceVmInfo = sourceVmInfo;
   }
}
