/*
 * Holds a protected VM's recovery location settings in exported, JAXB-mapped form. It keeps the
 * keys of excluded devices and the converted device infos, and writes them in that order under a
 * RecoveryLocationSettings element.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceInfo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"excludedDevices", "deviceInfos"})
@XmlRootElement(name="RecoveryLocationSettings")
public class IeRecoveryLocationSettings extends Configurable {
    private static final long serialVersionUID = 1L;

    // Both arrays are stored as given by the setters, not copied, and either may be null.
    private int[] excludedDevices;
    private IeDeviceInfo[] deviceInfos;

    @XmlElement(required = false, nillable = true)
    public int[] getExcludedDevices() {
        return excludedDevices;
    }

    public void setExcludedDevices(int[] excludedDevices) {
        this.excludedDevices = excludedDevices;
    }


    // Each entry is written under the root element name of its runtime class, so every
    // IeDeviceInfo appears as a DeviceInfo element.
    @XmlElementRef(required = false)
    public IeDeviceInfo[] getDeviceInfos() {
        return deviceInfos;
    }

    public void setDeviceInfos(IeDeviceInfo[] deviceInfos) {
        this.deviceInfos = deviceInfos;
    }
}
