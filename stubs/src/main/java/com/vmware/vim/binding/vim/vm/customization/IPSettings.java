/* Stand-in for the vmodl bindings: the IP settings a customization gives one network card. Public fields: callers use them. */
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IPSettings extends DataObjectImpl {

   public IpGenerator ip;
   public String subnetMask;
   public String[] gateway;
   public IpV6AddressSpec ipV6Spec;
   public String[] dnsServerList;
   public String dnsDomain;
   public String primaryWINS;
   public String secondaryWINS;
   public NetBIOSMode netBIOS;

   public IPSettings() {
   }

   public IpGenerator getIp() {
      return ip;
   }

   public void setIp(IpGenerator ip) {
      this.ip = ip;
   }

   public String getSubnetMask() {
      return subnetMask;
   }

   public void setSubnetMask(String subnetMask) {
      this.subnetMask = subnetMask;
   }

   public String[] getGateway() {
      return gateway;
   }

   public void setGateway(String[] gateway) {
      this.gateway = gateway;
   }

   public IpV6AddressSpec getIpV6Spec() {
      return ipV6Spec;
   }

   public void setIpV6Spec(IpV6AddressSpec ipV6Spec) {
      this.ipV6Spec = ipV6Spec;
   }

   public String[] getDnsServerList() {
      return dnsServerList;
   }

   public void setDnsServerList(String[] dnsServerList) {
      this.dnsServerList = dnsServerList;
   }

   public String getDnsDomain() {
      return dnsDomain;
   }

   public void setDnsDomain(String dnsDomain) {
      this.dnsDomain = dnsDomain;
   }

   public String getPrimaryWINS() {
      return primaryWINS;
   }

   public void setPrimaryWINS(String primaryWINS) {
      this.primaryWINS = primaryWINS;
   }

   public String getSecondaryWINS() {
      return secondaryWINS;
   }

   public void setSecondaryWINS(String secondaryWINS) {
      this.secondaryWINS = secondaryWINS;
   }

   public NetBIOSMode getNetBIOS() {
      return netBIOS;
   }

   public void setNetBIOS(NetBIOSMode netBIOS) {
      this.netBIOS = netBIOS;
   }

   public static class IpV6AddressSpec extends DataObjectImpl {

      public IpV6Generator[] ip;
      public String[] gateway;

      public IpV6AddressSpec() {
      }

      public IpV6Generator[] getIp() {
         return ip;
      }

      public void setIp(IpV6Generator[] ip) {
         this.ip = ip;
      }

      public String[] getGateway() {
         return gateway;
      }

      public void setGateway(String[] gateway) {
         this.gateway = gateway;
      }
   }

   public enum NetBIOSMode {
      enableNetBIOSViaDhcp,
      enableNetBIOS,
      disableNetBIOS
   }
}
