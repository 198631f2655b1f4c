package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A mapping from a primary (protected side) object to a secondary (recovery side) object, both
 * given by their export ids.
 */
@XmlType(propOrder = {"primary", "secondary"})
public class IeMapping extends Configurable {

    private static final long serialVersionUID = 1L;

    private String primary;
    private String secondary;

    public IeMapping() {
    }

    public IeMapping(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * True when both ends lie in the exported site pair; IdBuilder gives a null id to objects
     * outside it.
     */
    public static boolean fromCurrentPair(IeMapping mapping) {
        return mapping.getPrimary() != null && mapping.getSecondary() != null;
    }

    @XmlElement(required = false)
    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    @XmlElement(required = false)
    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }
}
