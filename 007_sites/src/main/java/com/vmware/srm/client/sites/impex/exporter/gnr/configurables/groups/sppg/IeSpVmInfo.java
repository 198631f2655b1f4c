/*
 * Identifies one VM for XML export by a single required, non-nillable vmId element. It appears as
 * an IeSpVmInfo element when listed inside IeSpProtectionInfo.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = "vmId")
@XmlRootElement(name = "IeSpVmInfo")
public class IeSpVmInfo {

   private static final long serialVersionUID = 1L;

   private String vmId;

   public IeSpVmInfo() {
   }

   public IeSpVmInfo(String vmId) {
      this.vmId = vmId;
   }

   @XmlElement(required = true, nillable = false)
   public String getVmId() {
      return vmId;
   }

   public void setVmId(String vmId) {
      this.vmId = vmId;
   }
}
