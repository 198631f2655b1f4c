/*
 * XML element "DistributedVirtualPortgroup", a subtype of IeNetwork that adds no fields.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DistributedVirtualPortgroup")
public class IeDistributedVirtualPortgroup extends IeNetwork {

   private static final long serialVersionUID = 1L;
}
