/*
 * Binds the storage-profile protection group to the XML root element SpProtectionGroup.
 */
package com.vmware.srm.client.impex.configurables.groups;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SpProtectionGroup")
public class IeSrmConfigSpProtectionGroup extends IeSpProtectionGroup {
}
