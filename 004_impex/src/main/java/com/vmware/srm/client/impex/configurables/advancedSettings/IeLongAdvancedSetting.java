/*
 * Holds one advanced setting whose value is a Long. The LongAdvancedSetting root element keeps the
 * type when the value is read back, and the no-argument constructor is there for JAXB.
 */
package com.vmware.srm.client.impex.configurables.advancedSettings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An advanced setting with a Long value.
 */
@XmlType(propOrder = {"value"})
@XmlRootElement(name = "LongAdvancedSetting")
public class IeLongAdvancedSetting extends IeAdvancedSetting {

    private static final long serialVersionUID = 1L;

    // Null when unset; with required = false, the element may be absent.
    private Long value;

    public IeLongAdvancedSetting() {
    }

    public IeLongAdvancedSetting(String key, Long value) {
        super(key);
        this.value = value;
    }

    // The override narrows the return type to Long, which is the type JAXB maps for this element.
    @Override
    @XmlElement(required = false)
    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}
