/*
 * XML element "VirtualMachine" for a VM entry, carrying only the inherited inventory fields. It is
 * the base type for VM converters.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.IeInventory;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VirtualMachine")
public class IeVirtualMachine extends IeInventory {

   private static final long serialVersionUID = 1L;
}
