/*
 * Exported locator that names an existing datastore by the string id DatastoreLocatorConverter
 * builds. It is serialized as an ExistingDatastoreLocator element with an optional datastore
 * child.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = "datastore")
@XmlRootElement(name="ExistingDatastoreLocator")
public class IeExistingDatastoreLocator extends IeDatastoreLocator {
    private static final long serialVersionUID = 1L;

    private String datastore;

    @XmlElement(required = false)
    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }
}
