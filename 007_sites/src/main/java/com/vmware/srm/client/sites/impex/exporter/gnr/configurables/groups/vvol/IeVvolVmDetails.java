/*
 * Holds one VM reference and the replication group ids tied to it, bound by JAXB to a
 * VvolVmDetails element. The vm element is written first and the ids follow, as fixed by
 * propOrder.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.vvol;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(
         propOrder = {"vm", "replicationGroupIds"}
)
@XmlRootElement(name = "VvolVmDetails")
public class IeVvolVmDetails extends Configurable {

   private static final long serialVersionUID = 1L;

   private String vm;
   private List<String> replicationGroupIds;

   public IeVvolVmDetails() {}

   // Stores the caller's list reference rather than a copy, so later changes to that list show up
   // here.
   public IeVvolVmDetails(final String vm, final List<String> replicationGroupIds) {
      this.vm = vm;
      this.replicationGroupIds = replicationGroupIds;
   }

   // Required and not nillable, so the schema expects a vm value in every VvolVmDetails element.
   @XmlElement(required = true, nillable = false)
   public String getVm() {
      return this.vm;
   }

   public void setVm(final String vm) {
      this.vm = vm;
   }

   // Optional and nillable in the schema, unlike vm.
   @XmlElement(required = false, nillable = true)
   public List<String> getReplicationGroupIds() {
      return this.replicationGroupIds;
   }

   public void setReplicationGroupIds(final List<String> replicationGroupIds) {
      this.replicationGroupIds = replicationGroupIds;
   }

}
