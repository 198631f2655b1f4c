/*
 * Holds one advanced setting whose value is a String. The StringAdvancedSetting root element keeps
 * the type when the value is read back, and the no-argument constructor is there for JAXB.
 */
package com.vmware.srm.client.impex.configurables.advancedSettings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An advanced setting with a String value.
 */
@XmlType(propOrder = {"value"})
@XmlRootElement(name = "StringAdvancedSetting")
public class IeStringAdvancedSetting extends IeAdvancedSetting {

    private static final long serialVersionUID = 1L;

    // Null when unset; with required = false, the element may be absent.
    private String value;

    public IeStringAdvancedSetting() {
    }

    public IeStringAdvancedSetting(String key, String value) {
        super(key);
        this.value = value;
    }

    // The override narrows the return type to String, which is the type JAXB maps for this
    // element.
    @Override
    @XmlElement(required = false)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
