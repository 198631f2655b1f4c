/*
 * Describes a storage adapter by name, vendor, version, supported array models and replication
 * software, written as a StorageAdapter element. It has only the implicit constructor, so JAXB
 * fills it through the setters. The arrays are stored and returned as given, without copying.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The storage adapter of an array manager. The import finds the adapter on the site by name.
 */
@XmlType(propOrder = {"name", "vendorName", "version", "arrayModels", "replicationSoftware"})
@XmlRootElement(name = "StorageAdapter")
public class IeStorageAdapter extends Configurable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String vendorName;
    private String version;
    // Null when no models were exported.
    private String[] arrayModels;
    private IeReplicationSoftware[] replicationSoftware;

    @XmlElement(required = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(required = false)
    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @XmlElement(required = false)
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // nillable = true lets an entry of the array be written as an explicit nil element instead of
    // being dropped.
    @XmlElement(required = false, nillable = true)
    public String[] getArrayModels() {
        return arrayModels;
    }

    public void setArrayModels(String[] arrayModels) {
        this.arrayModels = arrayModels;
    }

    // @XmlElementRef writes each entry under the ReplicationSoftware root element declared by
    // IeReplicationSoftware, not under a property name.
    @XmlElementRef(required = false)
    public IeReplicationSoftware[] getReplicationSoftware() {
        return replicationSoftware;
    }

    public void setReplicationSoftware(IeReplicationSoftware[] replicationSoftware) {
        this.replicationSoftware = replicationSoftware;
    }
}
