/*
 * Empty common base for exported datastore locators, so a disk backing can hold either subtype.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator;

import com.vmware.srm.client.impex.configurables.Configurable;

public class IeDatastoreLocator extends Configurable {

    private static final long serialVersionUID = 1L;

}
