/*
 * XML model of a datacenter as root element "Datacenter", adding VM, host and network folders and
 * a datastore list to the inherited inventory fields. It is filled by DatacenterConverter through
 * the setters.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryFolder;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the child element order on output: vmFolder, hostFolder, networkFolder, then
 * datastores. Renaming a property requires updating this list.
 */
@XmlType(propOrder = {
      "vmFolder",
      "hostFolder",
      "networkFolder",
      "datastores"
})
@XmlRootElement(name = "Datacenter")
public class IeDatacenter extends IeInventory {

   private static final long serialVersionUID = 1L;

   private IeInventoryFolder vmFolder;
   private IeInventoryFolder hostFolder;
   private IeInventoryFolder networkFolder;
   private List<IeDatastore> datastores;

   // required = false lets the element be absent, which leaves the field null after unmarshalling.
   @XmlElement(required = false)
   public IeInventoryFolder getVmFolder() {
      return vmFolder;
   }

   public void setVmFolder(IeInventoryFolder vmFolder) {
      this.vmFolder = vmFolder;
   }

   @XmlElement(required = false)
   public IeInventoryFolder getHostFolder() {
      return hostFolder;
   }

   public void setHostFolder(IeInventoryFolder hostFolder) {
      this.hostFolder = hostFolder;
   }

   @XmlElement(required = false)
   public IeInventoryFolder getNetworkFolder() {
      return networkFolder;
   }

   public void setNetworkFolder(IeInventoryFolder networkFolder) {
      this.networkFolder = networkFolder;
   }

   // XmlElementRef writes each entry under its own root element name, "Datastore" from
   // IeDatastore, with no element named after this property.
   @XmlElementRef(required = false)
   public List<IeDatastore> getDatastores() {
      return datastores;
   }

   // Stores the given list reference as is. Later changes the caller makes to that list show up
   // here.
   public void setDatastores(List<IeDatastore> datastores) {
      this.datastores = datastores;
   }
}
