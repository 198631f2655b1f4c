/*
 * Exported RDM disk backing that adds a protected LUN UUID and a VM file locator to the inherited
 * datastore locators, written as an RdmBackingLocator element. DiskBackingConverter never creates
 * this subtype, since it builds only IeDiskBackingLocator.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.diskBacking;

import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking.IeVmFileLocator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="RdmBackingLocator")
public class IeRdmBackingLocator extends IeDiskBackingLocator {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string, and left out of the XML when null because the element is not required.
     */
    private String protectedLunUuid;
    private IeVmFileLocator fileLocator;

    @XmlElement(required = false)
    public String getProtectedLunUuid() {
        return protectedLunUuid;
    }

    public void setProtectedLunUuid(String protectedLunUuid) {
        this.protectedLunUuid = protectedLunUuid;
    }

    /**
     * Written by element reference, so its element name comes from the mapping of the referenced
     * type rather than from the property name.
     */
    @XmlElementRef
    public IeVmFileLocator getFileLocator() {
        return fileLocator;
    }

    public void setFileLocator(IeVmFileLocator fileLocator) {
        this.fileLocator = fileLocator;
    }
}
