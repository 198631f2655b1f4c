/*
 * XML element "Network" for a network entry, with only the inherited IeInventory fields.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.IeInventory;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Network")
public class IeNetwork extends IeInventory {

   private static final long serialVersionUID = 1L;
}
