/*
 * A resource pool or vApp export model that adds an owner id, written as an optional owner element
 * after the inherited properties.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(
         propOrder = {"owner"}
)
@XmlRootElement(name = "GnrResourcePool")
public class IeGnrResourcePool extends IeResourcePool<IeGnrVirtualMachine, IeGnrResourcePool> {

   private static final long serialVersionUID = 1L;

   // Owner id as built by IdBuilder; null until a converter sets it.
   private String owner;

   public IeGnrResourcePool() {
   }

   // The flag goes to the base class. GnrResPoolConverter passes false for pools and true for
   // vApps.
   public IeGnrResourcePool(final boolean isVirtualApp) {
      super(isVirtualApp);
   }

   @XmlElement(required = false)
   public String getOwner() {
      return this.owner;
   }

   public void setOwner(final String owner) {
      this.owner = owner;
   }

}
