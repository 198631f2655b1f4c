/*
 * Names the network that backs a network card by its id, written as a NetworkDeviceBackingLocator
 * element. IeExNetworkDeviceBackingLocator builds on it to add a name.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking;

import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceBackingLocator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Network backing of a recovered VM's network card: the id of the network.
 */
@XmlRootElement(name = "NetworkDeviceBackingLocator")
@XmlType(propOrder = {"network"})
public class IeNetworkDeviceBackingLocator extends IeDeviceBackingLocator {

    private static final long serialVersionUID = 1L;

    // Optional and null when its element is missing.
    private String network;

    @XmlElement(required = false)
    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }
}
