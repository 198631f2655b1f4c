/*
 * Describes one virtual network adapter for XML export and import, identified by device id and MAC
 * address, with its DNS suffixes and nested IP settings.
 */
package com.vmware.srm.client.impex.configurables.vmSettings;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"deviceId", "macAddress", "dnsSuffixes", "ipSettings"})
@XmlRootElement(name = "NicInfo")
public class IeNicInfo extends Configurable {

   private static final long serialVersionUID = 1L;

   // Primitive int, so it always appears in the XML and reads as 0 when the element is absent.
   private int deviceId;
   private String macAddress;
   private String[] dnsSuffixes;
   private IeIPSettings ipSettings;

   public int getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(int deviceId) {
      this.deviceId = deviceId;
   }

   @XmlElement(required = false)
   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   @XmlElement(required = false, nillable = true)
   public String[] getDnsSuffixes() {
      return dnsSuffixes;
   }

   public void setDnsSuffixes(String[] dnsSuffixes) {
      this.dnsSuffixes = dnsSuffixes;
   }

   // Bound by element reference, so the child takes the root name of IeIPSettings, IPSettings,
   // rather than ipSettings.
   @XmlElementRef()
   public IeIPSettings getIpSettings() {
      return ipSettings;
   }

   public void setIpSettings(IeIPSettings ipSettings) {
      this.ipSettings = ipSettings;
   }
}
