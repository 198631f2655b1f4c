/*
 * Holds the exported form of a resource pool or virtual app for JAXB XML binding. It carries a
 * flag that tells the two apart, the nested child pools and the virtual machines directly in this
 * pool, written in that order after the inherited inventory fields. The self-referencing P bound
 * makes the children a list of the same concrete pool subtype, so a whole tree uses one type
 * throughout.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool;

import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data transfer object for resource pools.
 */
@XmlType(propOrder = { "virtualApp", "children", "virtualMachines" })
@XmlRootElement(name = "ResourcePool")
public class IeResourcePool<V extends IeVirtualMachine, P extends IeResourcePool<V, P>> extends IeInventory {

   private static final long serialVersionUID = 1L;

   // False unless set; it is serialized as the virtualApp property derived from the isVirtualApp
   // getter.
   private boolean isVirtualApp;
   private List<P> children;
   private List<V> virtualMachines;

   // No-argument constructor for JAXB to use when reading XML; it leaves isVirtualApp false.
   public IeResourcePool() {
   }

   public IeResourcePool(final boolean isVirtualApp) {
      this.isVirtualApp = isVirtualApp;
   }

   @XmlElement(required = true)
   public boolean isVirtualApp() {
      return isVirtualApp;
   }

   public void setVirtualApp(final boolean isVirtualApp) {
      this.isVirtualApp = isVirtualApp;
   }

   // Each child is written under the root element name of its runtime class.
   @XmlElementRef(required = false)
   public List<P> getChildren() {
      return children;
   }

   public void setChildren(final List<P> children) {
      this.children = children;
   }

   @XmlElementRef(required = false)
   public List<V> getVirtualMachines() {
      return virtualMachines;
   }

   public void setVirtualMachines(final List<V> virtualMachines) {
      this.virtualMachines = virtualMachines;
   }
}
