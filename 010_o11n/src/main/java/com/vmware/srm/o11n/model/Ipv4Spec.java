/*
 * Editable scripting object for a static IPv4 setting: an address, a subnet mask and a list of
 * gateways, all held as strings and all writable from scripts.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "IPv4 address definitions")
public class Ipv4Spec extends ScriptingObject {

   public static final String TYPE = "Ipv4Spec";

   @VsoProperty(readOnly = false, description = "Contains static address")
   public String address;

   @VsoProperty(readOnly = false, description = "Contains a list of gateways")
   public String[] gateways;

   @VsoProperty(readOnly = false, description = "Subnet mask")
   public String subnetMask;

}
