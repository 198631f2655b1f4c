package com.vmware.srm.client.impex.configurables.groups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the exported storage-policy protection groups: the names of the protected storage
 * profiles.
 */
@XmlType(propOrder = {"profiles"})
public abstract class IeSpProtectionGroup extends IeProtectionGroup {

    private static final long serialVersionUID = 1L;

    private String[] profiles;

    @XmlElement(required = false, nillable = true)
    public String[] getProfiles() {
        return profiles;
    }

    public void setProfiles(String[] profiles) {
        this.profiles = profiles;
    }
}
