/*
 * Holds a protection datastore group for XML export and import: the moRef values of its
 * datastores, the VMs on them as IeDgVm entries, and raw device mappings as IeDgRdm entries. JAXB
 * writes these three properties in the order fixed by propOrder, so renaming a getter also means
 * updating that list.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "datastores", "vms", "rdms" })
@XmlRootElement(name = "ProtectionDatastoreGroup")
public class IeDatastoreGroup extends Configurable {

   private static final long serialVersionUID = 1L;

   /**
    * List of moRefValues for datastores which are part of the group
    */
   private List<String> datastores;

   private List<IeDgVm> vms;

   private List<IeDgRdm> rdms;


   // Each string becomes its own repeated datastores element with no wrapping element, and a null
   // list writes nothing.
   @XmlElement(required = false, nillable = true)
   public List<String> getDatastores() {
      return datastores;
   }

   public void setDatastores(List<String> datastores) {
      this.datastores = datastores;
   }

   // The element name comes from the IeDgVm root element, so entries appear as
   // ProtectionDatastoreGroupVm elements.
   @XmlElementRef(required = false)
   public List<IeDgVm> getVms() {
      return vms;
   }

   public void setVms(List<IeDgVm> vms) {
      this.vms = vms;
   }

   @XmlElementRef(required = false)
   public List<IeDgRdm> getRdms() {
      return rdms;
   }

   public void setRdms(List<IeDgRdm> rdms) {
      this.rdms = rdms;
   }
}
