/*
 * Describes the IP customization of one network adapter, picked by deviceId. It carries separate
 * IPv4 and IPv6 specs, and keeps DNS servers, DNS suffixes and WINS servers as string arrays, one
 * entry per value.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "Contains IP customization info for a specific network adapter")
public class NicSpec extends ScriptingObject {
   public static final String TYPE = "NicSpec";

   /**
    * A primitive int, so an adapter never set here reads as device 0.
    */
   @VsoProperty(readOnly = false, description = "Identifier of the virtual network device")
   public int deviceId;

   @VsoProperty(readOnly = false, description = "IP customization information for IPv4 address")
   public Ipv4Spec ipv4Spec;

   @VsoProperty(readOnly = false, description = "IP customization information for IPv6 address")
   public Ipv6Spec ipv6Spec;

   @VsoProperty(readOnly = false, description = "List of server IP addresses to use for DNS lookup")
   public String[] dns;

   @VsoProperty(readOnly = false, description = "DNS suffixes")
   public String[] dnsSufix;

   /**
    * Holds the primary and the secondary server as the entries of one array.
    */
   @VsoProperty(readOnly = false, description = "IP addresses of the primary and secondary WINS servers")
   public String[] wins;

}
