/*
 * Carries a group's protected and recovery HMS UUIDs and its associated VMs for XML export. The
 * two UUIDs are required elements filled by the two-argument constructor. The VM list is optional
 * and nillable, and elements are written in the propOrder sequence.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.hbr;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"protectedHmsUuid", "recoveryHmsUuid", "associatedVms"})
@XmlRootElement(name = "HbrDetails")
public class IeHbrDetails extends Configurable {

   private static final long serialVersionUID = 1L;
   private String protectedHmsUuid;
   private String recoveryHmsUuid;
   // Stays null unless setAssociatedVms is called, because neither constructor sets it.
   private List<String> associatedVms;

   public IeHbrDetails() {
   }

   public IeHbrDetails(String protectedHmsUuid, String recoveryHmsUuid) {
      this.protectedHmsUuid = protectedHmsUuid;
      this.recoveryHmsUuid = recoveryHmsUuid;
   }

   @XmlElement(required = true)
   public String getProtectedHmsUuid() {
      return protectedHmsUuid;
   }

   public void setProtectedHmsUuid(String protectedHmsUuid) {
      this.protectedHmsUuid = protectedHmsUuid;
   }

   @XmlElement(required = true)
   public String getRecoveryHmsUuid() {
      return recoveryHmsUuid;
   }

   public void setRecoveryHmsUuid(String recoveryHmsUuid) {
      this.recoveryHmsUuid = recoveryHmsUuid;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getAssociatedVms() {
      return associatedVms;
   }

   public void setAssociatedVms(List<String> associatedVms) {
      this.associatedVms = associatedVms;
   }
}
