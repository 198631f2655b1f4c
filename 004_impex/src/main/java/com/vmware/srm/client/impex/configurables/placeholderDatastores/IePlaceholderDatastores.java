/*
 * Records one site's placeholder datastores as a flag named local and a list of export ids, bound
 * to XML through JAXB getters and setters. The element order is local first, then the datastores.
 */
package com.vmware.srm.client.impex.configurables.placeholderDatastores;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The placeholder datastores of one site, given by their export ids.
 */
@XmlType(propOrder = {"local", "datastores"})
@XmlRootElement(name = "PlaceholderDatastores")
public class IePlaceholderDatastores extends Configurable {

    private static final long serialVersionUID = 1L;

    // Primitive boolean, so it is false whenever it is never set.
    private boolean local;
    private List<String> datastores;

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    @XmlElement(required = false, nillable = true)
    public List<String> getDatastores() {
        return datastores;
    }

    public void setDatastores(List<String> datastores) {
        this.datastores = datastores;
    }
}
