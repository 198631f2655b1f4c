/*
 * JAXB model of a folder node in the exported inventory tree: an IeInventory holding an ordered
 * list of child inventory nodes, which may include further folders.
 */
package com.vmware.srm.client.impex.configurables.inventory;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Import/export model of a inventory folder.
 */
@XmlType(propOrder = { "children" })
@XmlRootElement(name = "InventoryFolder")
public class IeInventoryFolder extends IeInventory {

   private static final long serialVersionUID = 1L;

   private List<IeInventory> children;

   // Element references let each child marshal under its own root element name, so one list can
   // hold mixed inventory types.
   @SuppressWarnings("unused")
   @XmlElementRef(required=false)
   public List<IeInventory> getChildren() {
      return this.children;
   }

   public void setChildren(List<IeInventory> children) {
      this.children = children;
   }

}
