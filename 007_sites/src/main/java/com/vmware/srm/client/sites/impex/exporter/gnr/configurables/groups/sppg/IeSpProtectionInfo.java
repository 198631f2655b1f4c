/*
 * Wraps the optional list of VMs protected by a group for XML export. Through @XmlElementRef, each
 * entry is written under the IeSpVmInfo root element.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = "vms")
@XmlRootElement(name = "IeSpProtectionInfo")
public class IeSpProtectionInfo {

   private static final long serialVersionUID = 1L;

   private List<IeSpVmInfo> vms;

   public IeSpProtectionInfo() {
   }

   public IeSpProtectionInfo(List<IeSpVmInfo> vms) {
      this.vms = vms;
   }

   @XmlElementRef(required = false)
   public List<IeSpVmInfo> getVms() {
      return vms;
   }

   public void setVms(List<IeSpVmInfo> vms) {
      this.vms = vms;
   }
}
