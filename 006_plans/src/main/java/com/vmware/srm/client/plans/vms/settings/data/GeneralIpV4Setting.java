/*
 * Adds an IPv4 subnet mask, held as an unparsed string, to the shared address and gateway fields.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public class GeneralIpV4Setting extends BaseGeneralIpSettings {

    private String _subnetMask;

    public String getSubnetMask() {
        return _subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this._subnetMask = subnetMask;
    }
}
