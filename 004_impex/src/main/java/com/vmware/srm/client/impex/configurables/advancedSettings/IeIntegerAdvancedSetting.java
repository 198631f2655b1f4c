/*
 * Holds one advanced setting whose value is an Integer. The IntegerAdvancedSetting root element
 * lets the import read the value back as an Integer, and the no-argument constructor is there for
 * JAXB.
 */
package com.vmware.srm.client.impex.configurables.advancedSettings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An advanced setting with a Integer value.
 */
@XmlType(propOrder = {"value"})
@XmlRootElement(name = "IntegerAdvancedSetting")
public class IeIntegerAdvancedSetting extends IeAdvancedSetting {

    private static final long serialVersionUID = 1L;

    // Null when unset; with required = false, the element may be absent.
    private Integer value;

    public IeIntegerAdvancedSetting() {
    }

    public IeIntegerAdvancedSetting(String key, Integer value) {
        super(key);
        this.value = value;
    }

    // The override narrows the return type to Integer, which is the type JAXB maps for this
    // element.
    @Override
    @XmlElement(required = false)
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
