package com.vmware.srm.client.impex.configurables.advancedSettings;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One site advanced setting. Each value type has its own subclass and element name, so the value
 * reads back with the type it was exported with.
 */
@XmlType(propOrder = {"key"})
public abstract class IeAdvancedSetting extends Configurable {

    private static final long serialVersionUID = 1L;

    private String key;

    protected IeAdvancedSetting() {
    }

    protected IeAdvancedSetting(String key) {
        this.key = key;
    }

    @XmlElement(required = false)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlTransient
    public abstract Object getValue();
}
