/* Stand-in for the vmodl bindings: an IPv4 address from DHCP. */
package com.vmware.vim.binding.vim.vm.customization;

public class DhcpIpGenerator extends IpGenerator {

   public DhcpIpGenerator() {
   }
}
