/*
 * Exported form of one protected device: its integer key followed by its backing locator, written
 * in that order under a DeviceInfo element.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"key", "locator"})
@XmlRootElement(name="DeviceInfo")
public class IeDeviceInfo extends Configurable {

    private static final long serialVersionUID = 1L;

    // Primitive int, so an unset key is exported as 0.
    private int key;
    private IeDeviceBackingLocator locator;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    // The locator is written under the root element name of its runtime subclass, for example
    // DiskBackingLocator, so the locator kinds can be told apart in the XML.
    @XmlElementRef
    public IeDeviceBackingLocator getLocator() {
        return locator;
    }

    public void setLocator(IeDeviceBackingLocator locator) {
        this.locator = locator;
    }
}
