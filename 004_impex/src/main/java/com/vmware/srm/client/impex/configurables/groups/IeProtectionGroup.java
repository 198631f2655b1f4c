/*
 * Abstract base that the exported protection group types share, holding the id, name, description
 * and local-protection flag. propOrder fixes these four elements ahead of any subclass elements,
 * since JAXB writes superclass properties first.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the exported protection groups, without a root element of its own.
 */
@XmlType(propOrder = {"id", "name", "description", "protectedSiteLocal"})
public abstract class IeProtectionGroup extends Configurable {

    private static final long serialVersionUID = 1L;

    // Optional, like the other string fields, and null when its element is missing.
    private String id;
    private String name;
    private String description;
    // True when the exporting (local) site is the group's protected site.
    private boolean protectedSiteLocal;

    @XmlElement(required = false)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(required = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(required = false)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isProtectedSiteLocal() {
        return protectedSiteLocal;
    }

    public void setProtectedSiteLocal(boolean protectedSiteLocal) {
        this.protectedSiteLocal = protectedSiteLocal;
    }
}
