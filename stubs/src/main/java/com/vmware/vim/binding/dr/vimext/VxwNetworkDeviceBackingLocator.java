/* Stand-in for the vmodl bindings: a recovery network on a logical switch. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

public class VxwNetworkDeviceBackingLocator extends ExNetworkDeviceBackingLocator {

   public String logicalSwitchId;

   public VxwNetworkDeviceBackingLocator() {
   }

   public String getLogicalSwitchId() {
      return logicalSwitchId;
   }

   public void setLogicalSwitchId(String logicalSwitchId) {
      this.logicalSwitchId = logicalSwitchId;
   }
}
