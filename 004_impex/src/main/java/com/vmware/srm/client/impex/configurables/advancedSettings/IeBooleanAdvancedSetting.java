/*
 * Holds one advanced setting whose value is a Boolean. Its own root element,
 * BooleanAdvancedSetting, lets the import read the value back as a Boolean, and JAXB uses the
 * public no-argument constructor when unmarshalling.
 */
package com.vmware.srm.client.impex.configurables.advancedSettings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An advanced setting with a Boolean value.
 */
@XmlType(propOrder = {"value"})
@XmlRootElement(name = "BooleanAdvancedSetting")
public class IeBooleanAdvancedSetting extends IeAdvancedSetting {

    private static final long serialVersionUID = 1L;

    // Null when unset; with required = false, the element may be absent.
    private Boolean value;

    public IeBooleanAdvancedSetting() {
    }

    public IeBooleanAdvancedSetting(String key, Boolean value) {
        super(key);
        this.value = value;
    }

    // The override narrows the return type to Boolean, which is the type JAXB maps for this
    // element.
    @Override
    @XmlElement(required = false)
    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
