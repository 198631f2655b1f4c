/*
 * Describes one extent of a replicated datastore: the device, an optional device group and the
 * partition number, written in that order as ProtectionReplicatedDatastoreExtent.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "device", "deviceGroup", "partition" })
@XmlRootElement(name = "ProtectionReplicatedDatastoreExtent")
public class IeReplicatedDatastoreExtent extends Configurable {

   private static final long serialVersionUID = 1L;

   private String device;

   // This is the only optional field here, and because it is nillable a null value is written as a
   // nil element rather than dropped.
   private String deviceGroup;

   // Primitive int, so an extent built with the no-argument constructor reports partition 0.
   private int partition;


   // Required by JAXB to create instances while unmarshalling.
   public IeReplicatedDatastoreExtent() {
   }

   public IeReplicatedDatastoreExtent(String device, String deviceGroup, int partition) {
      this.device = device;
      this.deviceGroup = deviceGroup;
      this.partition = partition;
   }

   @XmlElement(required = true)
   public String getDevice() {
      return device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   @XmlElement(required = false, nillable = true)
   public String getDeviceGroup() {
      return deviceGroup;
   }

   public void setDeviceGroup(String deviceGroup) {
      this.deviceGroup = deviceGroup;
   }

   @XmlElement(required = true)
   public int getPartition() {
      return partition;
   }

   public void setPartition(int partition) {
      this.partition = partition;
   }
}
