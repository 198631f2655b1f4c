/*
 * Records one raw device mapping in a datastore group as the VM it belongs to plus its device key,
 * marshalled as ProtectionDatastoreGroupRdm.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "vmId", "deviceKey" })
@XmlRootElement(name = "ProtectionDatastoreGroupRdm")
public class IeDgRdm extends Configurable {

   private static final long serialVersionUID = 1L;

   private String vmId;

   // Primitive, so an unset key marshals as 0 rather than being left out, even though the element
   // is required.
   private int deviceKey;


   // JAXB needs the no-argument constructor to unmarshal, so keep it beside the convenience
   // constructor.
   public IeDgRdm() {
   }

   public IeDgRdm(String vmId, int deviceKey) {
      this.vmId = vmId;
      this.deviceKey = deviceKey;
   }

   @XmlElement(required = true)
   public String getVmId() {
      return vmId;
   }

   public void setVmId(String vmId) {
      this.vmId = vmId;
   }

   @XmlElement(required = true)
   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }
}
