/*
 * Holds the IP customization settings for one network mapping as public, writable scripting
 * properties: a name, the local and remote subnet, the prefix length, the gateway, and the DNS and
 * WINS servers. The DNS entries are plain strings rather than arrays.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "Contains all data, needed to perform IP customization for a network mapping")
public class NetworkIPCustomizationSpec extends ScriptingObject {
   public static final String TYPE = "VmIpCustomizationSpec";

   @VsoProperty(readOnly = false, description = "IP mapping name")
   public String name;

   @VsoProperty(readOnly = false, description = "Local subnet IP address")
   public String localSubnet;

   @VsoProperty(readOnly = false, description = "Remote subnet IP address")
   public String remoteSubnet;

   /**
    * A primitive int, so an unset prefix reads as 0 rather than null.
    */
   @VsoProperty(readOnly = false, description = "Subnet prefix number")
   public int subnetPrefix;

   @VsoProperty(readOnly = false, description = "Gateway IP address")
   public String gateway;

   @VsoProperty(readOnly = false, description = "List of DNS addresses separated by semicolon")
   public String dnsAddresses;

   @VsoProperty(readOnly = false, description = "List of DNS suffixes separated by semicolon")
   public String dnsSuffixes;

   @VsoProperty(readOnly = false, description = "Primary WINS server IP address")
   public String primaryWinsServer;

   @VsoProperty(readOnly = false, description = "Secondary WINS server IP address")
   public String secondaryWinsServer;

}
