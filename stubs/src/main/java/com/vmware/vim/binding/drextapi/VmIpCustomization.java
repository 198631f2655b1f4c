/* Stand-in for the vmodl bindings: the IP settings of a recovered virtual machine, per site, or the subnet rules. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VmIpCustomization extends DataObjectImpl {

   public IpCustomizationSpecMapping[] ipCustomizationMappings;
   public Boolean useIpSubnetMapping;

   public VmIpCustomization() {
   }

   public VmIpCustomization(IpCustomizationSpecMapping[] ipCustomizationMappings,
         Boolean useIpSubnetMapping) {
      this.ipCustomizationMappings = ipCustomizationMappings;
      this.useIpSubnetMapping = useIpSubnetMapping;
   }

   public IpCustomizationSpecMapping[] getIpCustomizationMappings() {
      return ipCustomizationMappings;
   }

   public void setIpCustomizationMappings(IpCustomizationSpecMapping[] ipCustomizationMappings) {
      this.ipCustomizationMappings = ipCustomizationMappings;
   }

   public Boolean getUseIpSubnetMapping() {
      return useIpSubnetMapping;
   }

   public void setUseIpSubnetMapping(Boolean useIpSubnetMapping) {
      this.useIpSubnetMapping = useIpSubnetMapping;
   }

   public static class IpCustomizationSpecMapping extends DataObjectImpl {

      public String siteUuid;
      public IpCustomizationSpec ipCustomizationSpec;

      public String getSiteUuid() {
         return siteUuid;
      }

      public void setSiteUuid(String siteUuid) {
         this.siteUuid = siteUuid;
      }

      public IpCustomizationSpec getIpCustomizationSpec() {
         return ipCustomizationSpec;
      }

      public void setIpCustomizationSpec(IpCustomizationSpec ipCustomizationSpec) {
         this.ipCustomizationSpec = ipCustomizationSpec;
      }
   }

   public static class IpCustomizationSpec extends DataObjectImpl {

      public NicCustomizationSpec[] nicCustomizationSpecs;
      public String[] dnsSuffixes;

      public NicCustomizationSpec[] getNicCustomizationSpecs() {
         return nicCustomizationSpecs;
      }

      public void setNicCustomizationSpecs(NicCustomizationSpec[] nicCustomizationSpecs) {
         this.nicCustomizationSpecs = nicCustomizationSpecs;
      }

      public String[] getDnsSuffixes() {
         return dnsSuffixes;
      }

      public void setDnsSuffixes(String[] dnsSuffixes) {
         this.dnsSuffixes = dnsSuffixes;
      }
   }

   public static class NicCustomizationSpec extends DataObjectImpl {

      public int deviceId;
      public String[] dnsServerList;
      public IpV4AddressSpec[] ipV4AddressSpecs;
      public IpV6AddressSpec[] ipV6AddressSpecs;

      public int getDeviceId() {
         return deviceId;
      }

      public void setDeviceId(int deviceId) {
         this.deviceId = deviceId;
      }

      public String[] getDnsServerList() {
         return dnsServerList;
      }

      public void setDnsServerList(String[] dnsServerList) {
         this.dnsServerList = dnsServerList;
      }

      public IpV4AddressSpec[] getIpV4AddressSpecs() {
         return ipV4AddressSpecs;
      }

      public void setIpV4AddressSpecs(IpV4AddressSpec[] ipV4AddressSpecs) {
         this.ipV4AddressSpecs = ipV4AddressSpecs;
      }

      public IpV6AddressSpec[] getIpV6AddressSpecs() {
         return ipV6AddressSpecs;
      }

      public void setIpV6AddressSpecs(IpV6AddressSpec[] ipV6AddressSpecs) {
         this.ipV6AddressSpecs = ipV6AddressSpecs;
      }
   }

   public static class WindowsNicCustomizationSpec extends NicCustomizationSpec {

      public String[] wins;

      public String[] getWins() {
         return wins;
      }

      public void setWins(String[] wins) {
         this.wins = wins;
      }
   }

   public static class IpV4AddressSpec extends DataObjectImpl {

      public IpV4AddressInfo staticAddressInfo;

      public IpV4AddressInfo getStaticAddressInfo() {
         return staticAddressInfo;
      }

      public void setStaticAddressInfo(IpV4AddressInfo staticAddressInfo) {
         this.staticAddressInfo = staticAddressInfo;
      }
   }

   public static class IpV4AddressInfo extends DataObjectImpl {

      public String address;
      public String[] gateways;
      public String subnetMask;

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public String[] getGateways() {
         return gateways;
      }

      public void setGateways(String[] gateways) {
         this.gateways = gateways;
      }

      public String getSubnetMask() {
         return subnetMask;
      }

      public void setSubnetMask(String subnetMask) {
         this.subnetMask = subnetMask;
      }
   }

   public static class IpV6AddressSpec extends DataObjectImpl {

      public IpV6AddressInfo staticAddressInfo;

      public IpV6AddressInfo getStaticAddressInfo() {
         return staticAddressInfo;
      }

      public void setStaticAddressInfo(IpV6AddressInfo staticAddressInfo) {
         this.staticAddressInfo = staticAddressInfo;
      }
   }

   public static class IpV6AddressInfo extends DataObjectImpl {

      public String address;
      public String[] gateways;
      public int subnetPrefixLength;

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public String[] getGateways() {
         return gateways;
      }

      public void setGateways(String[] gateways) {
         this.gateways = gateways;
      }

      public int getSubnetPrefixLength() {
         return subnetPrefixLength;
      }

      public void setSubnetPrefixLength(int subnetPrefixLength) {
         this.subnetPrefixLength = subnetPrefixLength;
      }
   }
}
