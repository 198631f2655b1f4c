/* Stand-in for the vmodl bindings: a fixed IPv4 address. Public fields: callers use them. */
package com.vmware.vim.binding.vim.vm.customization;

public class FixedIp extends IpGenerator {

   public String ipAddress;

   public FixedIp() {
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }
}
