/*
 * Exported disk backing that holds an array of datastore locators, written under a
 * DiskBackingLocator element. IeRdmBackingLocator extends it with RDM-specific data.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.diskBacking;

import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.IeDatastoreLocator;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = "datastoreLocators")
@XmlRootElement(name="DiskBackingLocator")
public class IeDiskBackingLocator extends IeDeviceBackingLocator {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, may be null, and may contain null entries produced by
     * DatastoreLocatorConverter.
     */
    private IeDatastoreLocator[] datastoreLocators;

    /**
     * Each entry is written under the root element name of its runtime subclass,
     * ExistingDatastoreLocator or HbrDatastoreLocator, which keeps the kinds distinguishable.
     */
    @XmlElementRef(required = false)
    public IeDatastoreLocator[] getDatastoreLocators() {
        return datastoreLocators;
    }

    public void setDatastoreLocators(IeDatastoreLocator[] datastoreLocators) {
        this.datastoreLocators = datastoreLocators;
    }
}
