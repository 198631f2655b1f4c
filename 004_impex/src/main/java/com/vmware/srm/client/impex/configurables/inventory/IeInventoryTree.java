/*
 * JAXB root element for an exported inventory: a local flag and a root folder, written in that
 * order per propOrder, with the whole folder hierarchy under root.
 */
package com.vmware.srm.client.impex.configurables.inventory;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Import/export model of inventory.
 */
@XmlType(propOrder = { "local", "root" })
@XmlRootElement(name = "InventoryTree")
public class IeInventoryTree extends Configurable {

   private static final long serialVersionUID = 1L;

   private boolean local;
   private IeInventoryFolder root;

   public boolean isLocal() {
      return this.local;
   }

   public void setLocal(boolean local) {
      this.local = local;
   }

   // Root is optional in the XML; when the element is absent, unmarshalling leaves this field
   // null.
   @SuppressWarnings("unused")
   @XmlElement(required=false)
   public IeInventoryFolder getRoot() {
      return this.root;
   }

   public void setRoot(IeInventoryFolder root) {
      this.root = root;
   }

}
