/*
 * Editable scripting object for a static IPv6 setting: an address and gateways held as strings.
 * Unlike Ipv4Spec, the subnet is an int prefix length, not a mask string.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "IPv6 address definitions")
public class Ipv6Spec extends ScriptingObject {

   public static final String TYPE = "Ipv6Spec";

   @VsoProperty(readOnly = false, description = "Contains static address")
   public String address;

   @VsoProperty(readOnly = false, description = "Contains a list of gateways")
   public String[] gateways;

   @VsoProperty(readOnly = false, description = "Subnet Prefix Length")
   public int subnetPrefixLength;

}
