/*
 * Holds one raw device mapping's recovery data as a JAXB-bound bean for XML export. The protected
 * LUN UUID, the key and the protected/recovery device id pair are required elements, and the
 * three-argument constructor fills them. The device group id pair is optional and can only be set
 * through its setter. The propOrder fixes the sequence of elements in the written XML.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.rdm;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.IeStringIds;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"protectedLunUuid", "key", "deviceId", "deviceGroupId"})
@XmlRootElement(name = "RecoveryRdm")
public class IeRecoveryRdm extends Configurable {

   private static final long serialVersionUID = 1L;

   private String protectedLunUuid;
   private String key;
   private IeStringIds deviceId;
   private IeStringIds deviceGroupId;

   // JAXB needs this no-argument constructor to create instances when reading XML.
   public IeRecoveryRdm() {
   }

   public IeRecoveryRdm(String protectedLunUuid, String key, IeStringIds deviceId) {
      this.protectedLunUuid = protectedLunUuid;
      this.key = key;
      this.deviceId = deviceId;
   }

   @XmlElement(required = true)
   public String getProtectedLunUuid() {
      return protectedLunUuid;
   }

   public void setProtectedLunUuid(String protectedLunUuid) {
      this.protectedLunUuid = protectedLunUuid;
   }

   @XmlElement(required = true)
   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   @XmlElement(required = true)
   public IeStringIds getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(IeStringIds deviceId) {
      this.deviceId = deviceId;
   }

   @XmlElement(required = false)
   public IeStringIds getDeviceGroupId() {
      return deviceGroupId;
   }

   public void setDeviceGroupId(IeStringIds deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }
}
