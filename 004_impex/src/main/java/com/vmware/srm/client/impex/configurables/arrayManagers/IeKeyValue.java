/*
 * A plain key and value pair that JAXB writes as two optional elements, key first and then value,
 * as propOrder fixes. It has no root element of its own, so it only appears nested inside another
 * exported object.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One key and value of a connection spec's address or opaque list.
 */
@XmlType(propOrder = {"key", "value"})
public class IeKeyValue extends Configurable {

    private static final long serialVersionUID = 1L;

    // Either field may be null, and then its element is left out of the XML.
    private String key;
    private String value;

    public IeKeyValue() {
        // for JAXB
    }

    public IeKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @XmlElement(required = false)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement(required = false)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
