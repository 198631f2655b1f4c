/*
 * Subtype of IeDeviceBackingLocator with no fields of its own, exported as the HbrBackingLocator
 * element.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.hbrBacking;

import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceBackingLocator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HbrBackingLocator")
public class IeHbrBackingLocator extends IeDeviceBackingLocator {

   private static final long serialVersionUID = 1L;
}
