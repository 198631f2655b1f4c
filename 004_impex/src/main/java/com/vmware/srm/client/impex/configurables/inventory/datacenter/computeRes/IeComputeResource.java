/*
 * Holds the exported form of a compute resource for JAXB XML binding: the inherited inventory
 * fields plus a host list and the root resource pool, written in the order hosts then
 * resourcePool. P is the concrete pool type, so the pool element takes its name from that type's
 * root element.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes;

import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeHost;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data transfer object for compute resources.
 */
@XmlType(propOrder = { "hosts",  "resourcePool"})
@XmlRootElement(name = "ComputeResource")
public class IeComputeResource<V extends IeVirtualMachine, P extends IeResourcePool<V, P>> extends IeInventory {

   private static final long serialVersionUID = 1L;

   // Stays null until set; the getter's mapping lets the element be absent or nil.
   private List<IeHost> hosts;
   private P resourcePool;

   @XmlElement(required = false, nillable = true)
   public List<IeHost> getHosts() {
      return hosts;
   }

   public void setHosts(final List<IeHost> hosts) {
      this.hosts = hosts;
   }

   // An element reference rather than a plain element, so the XML name comes from the runtime pool
   // class's root element, for example ResourcePool.
   @XmlElementRef(required = false)
   public P getResourcePool() {
      return resourcePool;
   }

   public void setResourcePool(final P resourcePool) {
      this.resourcePool = resourcePool;
   }
}
