/*
 * Describes the IP configuration of one network adapter for XML export and import: IPv4 and IPv6
 * addressing mode and address, subnet, gateways, DNS and WINS servers, and NetBIOS mode. Every
 * property is optional, so a missing element leaves its field null, and the children of IPSettings
 * are written in the propOrder sequence. It only holds values; the implicit no-argument
 * constructor is what JAXB uses to create it while reading.
 */
package com.vmware.srm.client.impex.configurables.vmSettings;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"ipv4Type", "ipv4Address", "subnetMask", "gateway", "dnsServerList", "dnsDomain", "primaryWINS",
   "secondaryWINS", "netBIOS", "ipv6Type", "ipv6Address", "ipv6SubnetPrefixLength", "ipv6AddressSpecGateway" })
@XmlRootElement(name = "IPSettings")
public class IeIPSettings extends Configurable {

   private static final long serialVersionUID = 1L;

   // Enum constants are written by their names, so the XML holds FixedIp or DhcpIp, and other text
   // does not map to a constant.
   public enum ipGeneratorType {
      FixedIp,
      DhcpIp
   }

   public enum ipv6GeneratorType {
      FixedIpV6,
      DhcpIpV6
   }

   // As with the address types, the constant name itself, such as disableNetBIOS, is the value
   // written into the XML.
   public enum NetBIOSMode {
      enableNetBIOSViaDhcp,
      enableNetBIOS,
      disableNetBIOS
   }

   private ipGeneratorType ipv4Type;
   // Kept separate from ipv4Type, so an adapter can combine fixed IPv4 with DHCP IPv6 or the
   // reverse.
   private ipv6GeneratorType ipv6Type;
   private String ipv4Address;
   private String ipv6Address;

   private String subnetMask;
   // Array properties such as gateway, dnsServerList and ipv6AddressSpecGateway are written as one
   // repeated element per entry, for example two gateway elements for two gateways.
   private String[] gateway;
   private String[] dnsServerList;
   private String dnsDomain;
   private String primaryWINS;
   private String secondaryWINS;
   private NetBIOSMode netBIOS;
   // Integer rather than int, so an unset prefix length stays null and is omitted instead of being
   // written as 0.
   private Integer ipv6SubnetPrefixLength;
   private String[] ipv6AddressSpecGateway;

   @XmlElement(required = false)
   public String getIpv6Address() {
      return ipv6Address;
   }

   public void setIpv6Address(String ipv6Address) {
      this.ipv6Address = ipv6Address;
   }

   @XmlElement(required = false)
   public String getIpv4Address() {
      return ipv4Address;
   }

   public void setIpv4Address(String ipAddress) {
      this.ipv4Address = ipAddress;
   }

   @XmlElement(required = false)
   public ipGeneratorType getIpv4Type() {
      return ipv4Type;
   }

   public void setIpv4Type(ipGeneratorType ipType) {
      this.ipv4Type = ipType;
   }

   @XmlElement(required = false)
   public ipv6GeneratorType getIpv6Type() {
      return ipv6Type;
   }

   public void setIpv6Type(ipv6GeneratorType ipv6Type) {
      this.ipv6Type = ipv6Type;
   }

   @XmlElement(required = false)
   public Integer getIpv6SubnetPrefixLength() {
      return ipv6SubnetPrefixLength;
   }

   public void setIpv6SubnetPrefixLength(Integer ipv6SubnetPrefixLength) {
      this.ipv6SubnetPrefixLength = ipv6SubnetPrefixLength;
   }

   @XmlElement(required = false, nillable = true)
   public String[] getIpv6AddressSpecGateway() {
      return ipv6AddressSpecGateway;
   }

   public void setIpv6AddressSpecGateway(String[] ipv6AddressSpecGateway) {
      this.ipv6AddressSpecGateway = ipv6AddressSpecGateway;
   }

   @XmlElement(required = false)
   public String getSubnetMask() {
      return subnetMask;
   }

   public void setSubnetMask(String subnetMask) {
      this.subnetMask = subnetMask;
   }

   @XmlElement(required = false, nillable = true)
   public String[] getGateway() {
      return gateway;
   }

   public void setGateway(String[] gateway) {
      this.gateway = gateway;
   }

   @XmlElement(required = false, nillable = true)
   public String[] getDnsServerList() {
      return dnsServerList;
   }

   public void setDnsServerList(String[] dnsServerList) {
      this.dnsServerList = dnsServerList;
   }

   @XmlElement(required = false)
   public String getDnsDomain() {
      return dnsDomain;
   }

   public void setDnsDomain(String dnsDomain) {
      this.dnsDomain = dnsDomain;
   }

   @XmlElement(required = false)
   public String getPrimaryWINS() {
      return primaryWINS;
   }

   public void setPrimaryWINS(String primaryWINS) {
      this.primaryWINS = primaryWINS;
   }

   @XmlElement(required = false)
   public String getSecondaryWINS() {
      return secondaryWINS;
   }

   public void setSecondaryWINS(String secondaryWINS) {
      this.secondaryWINS = secondaryWINS;
   }

   @XmlElement(required = false)
   public NetBIOSMode getNetBIOS() {
      return netBIOS;
   }

   public void setNetBIOS(NetBIOSMode netBIOS) {
      this.netBIOS = netBIOS;
   }
}
