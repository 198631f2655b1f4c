/* Stand-in for the vmodl bindings: the DNS servers and search domains of a guest. Public fields: callers use them. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DnsConfigInfo extends DataObjectImpl {

   public String[] ipAddress;
   public String[] searchDomain;

   public DnsConfigInfo() {
   }

   public String[] getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String[] ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String[] getSearchDomain() {
      return searchDomain;
   }

   public void setSearchDomain(String[] searchDomain) {
      this.searchDomain = searchDomain;
   }
}
