/*
 * Names one disk partition of a protected VMFS datastore by device and partition number. It is
 * marshalled as RecoveryExtent and listed in the extents of IeRecoveryVmfsDatastore.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "device", "partition" })
@XmlRootElement(name = "RecoveryExtent")
public class IeRecoveryExtent extends Configurable {

   private static final long serialVersionUID = 1L;

   private String device;

   // An int, so an extent made with the no-argument constructor carries partition 0 until it is
   // set.
   private int partition;


   // Kept for JAXB, which creates the class reflectively when unmarshalling.
   public IeRecoveryExtent() {
   }

   public IeRecoveryExtent(String device, int partition) {
      this.device = device;
      this.partition = partition;
   }

   @XmlElement(required = true)
   public String getDevice() {
      return device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   @XmlElement(required = true)
   public int getPartition() {
      return partition;
   }

   public void setPartition(int partition) {
      this.partition = partition;
   }

}
