/*
 * XML element "Datastore" for a datastore entry, carrying only the fields inherited from
 * IeInventory.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.IeInventory;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Datastore")
public class IeDatastore extends IeInventory {

   private static final long serialVersionUID = 1L;
}
