/*
 * Names one replication group by id and name, written as a ReplicationGroup element with id before
 * name. The no-argument constructor lets JAXB create it when reading.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A replication group of a fault domain (id and name), written as a ReplicationGroup element.
 */
@XmlType(propOrder = {"id", "name"})
@XmlRootElement(name = "ReplicationGroup")
public class IeVmProtectionGroupReplicationGroup extends Configurable {

    private static final long serialVersionUID = 1L;

    // Both fields are optional and may be null after unmarshalling.
    private String id;
    private String name;

    public IeVmProtectionGroupReplicationGroup() {
    }

    public IeVmProtectionGroupReplicationGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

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
