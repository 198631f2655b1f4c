/*
 * Describes one VM in a datastore group by its identifier and the datastores it uses. It is
 * marshalled as ProtectionDatastoreGroupVm and referenced from the vms list in IeDatastoreGroup.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "vm", "datastores" })
@XmlRootElement(name = "ProtectionDatastoreGroupVm")
public class IeDgVm extends Configurable {

   private static final long serialVersionUID = 1L;

   private String vm;

   private List<String> datastores;


   public IeDgVm() {
   }

   // Leaves datastores null, so the VM is written with no datastores elements unless setDatastores
   // is called.
   public IeDgVm(String vm) {
      this.vm = vm;
   }

   @XmlElement(required = true)
   public String getVm() {
      return vm;
   }

   public void setVm(String vm) {
      this.vm = vm;
   }

   // Each datastore string becomes its own datastores element, and the element may be absent.
   @XmlElement(required = false, nillable = true)
   public List<String> getDatastores() {
      return datastores;
   }

   public void setDatastores(List<String> datastores) {
      this.datastores = datastores;
   }
}
