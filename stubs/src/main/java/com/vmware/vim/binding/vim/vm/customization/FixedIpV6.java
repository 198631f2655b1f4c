/* Stand-in for the vmodl bindings: a fixed IPv6 address and its prefix length. Public fields: callers use them. */
package com.vmware.vim.binding.vim.vm.customization;

public class FixedIpV6 extends IpV6Generator {

   public String ipAddress;
   public int subnetMask;

   public FixedIpV6() {
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public int getSubnetMask() {
      return subnetMask;
   }

   public void setSubnetMask(int subnetMask) {
      this.subnetMask = subnetMask;
   }
}
