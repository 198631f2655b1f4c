/*
 * Field-less marker written as an HbrDatastoreLocator element; its type alone records an HBR
 * datastore locator.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="HbrDatastoreLocator")
public class IeHbrDatastoreLocator extends IeDatastoreLocator {
    private static final long serialVersionUID = 1L;
}
