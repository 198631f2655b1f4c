/*
 * Adds an IPv6 prefix length to the shared address fields; an unset length stays 0 because it is a
 * primitive int.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public class GeneralIpV6Setting extends BaseGeneralIpSettings {

    private int _subnetPrefixLength;

    public int getSubnetPrefixLength() {
        return _subnetPrefixLength;
    }

    public void setSubnetPrefixLength(int subnetPrefixLength) {
        this._subnetPrefixLength = subnetPrefixLength;
    }
}
