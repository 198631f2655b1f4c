/* Stand-in for the vmodl bindings: an IPv6 address from DHCPv6. */
package com.vmware.vim.binding.vim.vm.customization;

public class DhcpIpV6Generator extends IpV6Generator {

   public DhcpIpV6Generator() {
   }
}
