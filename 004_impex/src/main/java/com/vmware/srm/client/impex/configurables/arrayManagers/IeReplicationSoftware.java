/*
 * The name and version of one replication software product, written as a ReplicationSoftware
 * element. That root element is what lets IeStorageAdapter refer to it through @XmlElementRef, and
 * the no-argument constructor lets JAXB create it when reading.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name and version of a replication software a storage adapter supports.
 */
@XmlType(propOrder = {"name", "version"})
@XmlRootElement(name = "ReplicationSoftware")
public class IeReplicationSoftware extends Configurable {

    private static final long serialVersionUID = 1L;

    // Both fields are optional and stay null when absent from the XML.
    private String name;
    private String version;

    public IeReplicationSoftware() {
        // for JAXB
    }

    public IeReplicationSoftware(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @XmlElement(required = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(required = false)
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
