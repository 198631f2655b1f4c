/* Stand-in for the vmodl bindings: the IP settings a subnet rule gives to recovered virtual machines. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IPSettings extends DataObjectImpl {

   private String[] gateways;
   private String[] ipv6Gateways;
   private String[] dnsServers;
   private String dnsDomain;

   public IPSettings() {
   }

   public IPSettings(String[] gateways, String[] ipv6Gateways, String[] dnsServers, String dnsDomain) {
      this.gateways = gateways;
      this.ipv6Gateways = ipv6Gateways;
      this.dnsServers = dnsServers;
      this.dnsDomain = dnsDomain;
   }

   public String[] getGateways() {
      return gateways;
   }

   public void setGateways(String[] gateways) {
      this.gateways = gateways;
   }

   public String[] getIpv6Gateways() {
      return ipv6Gateways;
   }

   public void setIpv6Gateways(String[] ipv6Gateways) {
      this.ipv6Gateways = ipv6Gateways;
   }

   public String[] getDnsServers() {
      return dnsServers;
   }

   public void setDnsServers(String[] dnsServers) {
      this.dnsServers = dnsServers;
   }

   public String getDnsDomain() {
      return dnsDomain;
   }

   public void setDnsDomain(String dnsDomain) {
      this.dnsDomain = dnsDomain;
   }
}
