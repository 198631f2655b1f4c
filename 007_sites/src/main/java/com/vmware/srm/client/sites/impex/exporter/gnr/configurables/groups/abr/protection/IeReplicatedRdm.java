/*
 * JAXB-bound record of one replicated RDM disk in a protection group's array-based protection
 * data, written as ProtectionReplicatedRdm. It holds the device, its optional device group, the
 * device key, the owning VM and the LUN UUID. It can be filled field by field through setters or
 * all at once through the five-argument constructor.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fixes the XML element order of the five properties.
 */
@XmlType(propOrder = { "device", "deviceGroup", "deviceKey", "vm", "lunUuid"})
@XmlRootElement(name = "ProtectionReplicatedRdm")
public class IeReplicatedRdm extends Configurable {

   private static final long serialVersionUID = 1L;
   private String device;
   private String deviceGroup;
   // A primitive, so it defaults to 0 and is always written, even when never set.
   private int deviceKey;
   private String vm;
   private String lunUuid;

   // JAXB needs a no-argument constructor to create instances while unmarshalling.
   public IeReplicatedRdm() {

   }

   public IeReplicatedRdm(
         String device,
         String deviceGroup,
         int deviceKey,
         String vm,
         String lunUuid) {
      this.device = device;
      this.deviceGroup = deviceGroup;
      this.deviceKey = deviceKey;
      this.vm = vm;
      this.lunUuid = lunUuid;
   }

   @XmlElement(required = true)
   public String getDevice() {
      return device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   // The only optional property: a null device group is written as a nil element instead of
   // failing the required check.
   @XmlElement(required = false, nillable = true)
   public String getDeviceGroup() {
      return deviceGroup;
   }

   public void setDeviceGroup(String deviceGroup) {
      this.deviceGroup = deviceGroup;
   }

   @XmlElement(required = true)
   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }

   @XmlElement(required = true)
   public String getVm() {
      return vm;
   }

   public void setVm(String vm) {
      this.vm = vm;
   }

   @XmlElement(required = true)
   public String getLunUuid() {
      return lunUuid;
   }

   public void setLunUuid(
         String lunUuid) {
      this.lunUuid = lunUuid;
   }
}
