/*
 * A virtual machine export model with the extra guest, disk and resource pool data that
 * GnrVirtualMachineConverter fills in, bound to the GnrVirtualMachine XML root element. Every
 * added element is optional, because the converter leaves a field null whenever its source
 * property is missing.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachineDeviceInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GnrVirtualMachine")
public class IeGnrVirtualMachine extends IeVirtualMachine {

   private String hostName;
   private String guestFullName;
   private String ipAddress;
   /**
    * Holds virtual disk entries only; null when the VM had no hardware or no devices.
    */
   private List<IeVirtualMachineDeviceInfo> deviceInfos;
   /**
    * Id of the parent resource pool as built by IdBuilder; null when the VM reports no pool.
    */
   private String resourcePool;

   @XmlElement(required = false)
   public String getHostName() {
      return this.hostName;
   }

   public void setHostName(final String hostName) {
      this.hostName = hostName;
   }

   @XmlElement(required = false)
   public String getGuestFullName() {
      return this.guestFullName;
   }

   public void setGuestFullName(final String guestFullName) {
      this.guestFullName = guestFullName;
   }

   @XmlElement(required = false)
   public String getIpAddress() {
      return this.ipAddress;
   }

   public void setIpAddress(final String ipAddress) {
      this.ipAddress = ipAddress;
   }

   /**
    * XmlElementRef writes each entry under the element name of its own type, not under a name
    * taken from this property.
    */
   @XmlElementRef(required = false)
   public List<IeVirtualMachineDeviceInfo> getDeviceInfos() {
      return this.deviceInfos;
   }

   public void setDeviceInfos(final List<IeVirtualMachineDeviceInfo> deviceInfos) {
      this.deviceInfos = deviceInfos;
   }

   @XmlElement(required = false, nillable = true)
   public String getResourcePool() {
      return this.resourcePool;
   }

   public void setResourcePool(final String resourcePool) {
      this.resourcePool = resourcePool;
   }
}
