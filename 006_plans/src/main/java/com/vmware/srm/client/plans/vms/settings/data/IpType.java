/*
 * The two ways an address can be assigned: DHCP or static.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public enum IpType {
   DHCP,
   STATIC
}
