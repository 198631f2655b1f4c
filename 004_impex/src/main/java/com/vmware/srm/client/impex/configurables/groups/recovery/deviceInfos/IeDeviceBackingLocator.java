/*
 * Empty common base for exported device backing locators, letting IeDeviceInfo hold any subtype.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos;

import com.vmware.srm.client.impex.configurables.Configurable;

public class IeDeviceBackingLocator extends Configurable {

    private static final long serialVersionUID = 1L;

}
