/*
 * Extends the network backing with the network's name, written as an ExNetworkDeviceBackingLocator
 * element. JAXB writes the inherited network element before name.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Network backing that also carries the network's name.
 */
@XmlRootElement(name = "ExNetworkDeviceBackingLocator")
@XmlType(propOrder = {"name"})
public class IeExNetworkDeviceBackingLocator extends IeNetworkDeviceBackingLocator {

    private static final long serialVersionUID = 1L;

    // Optional and null when its element is missing.
    private String name;

    @XmlElement(required = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
