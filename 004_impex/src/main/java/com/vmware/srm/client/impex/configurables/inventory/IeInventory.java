package com.vmware.srm.client.impex.configurables.inventory;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the exported inventory objects: the id (see IdBuilder) and the name by which the import
 * matches the object on the other site. It has no root element; each subclass has its own.
 */
@XmlType(propOrder = {"id", "name"})
public abstract class IeInventory extends Configurable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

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
}
