/*
 * Holds the IPv4, IPv6, DNS and WINS settings for one network device as a plain mutable bean. The
 * device is identified by an integer id, and the class has a no-argument constructor plus one
 * getter and setter per field.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public class IpSettings {
   private GeneralIpV4Setting _ipV4;
   private GeneralIpV6Setting _ipV6;
   private DnsSetting _dns;
   private WinsSetting _wins;
   /**
    * A primitive int, so it reads 0 until setDeviceId is called. Nothing in this class compares it
    * with the device id of an owning NicSettings.
    */
   private int _deviceId;

   public IpSettings() {}

   public GeneralIpV4Setting getIpV4() {
      return _ipV4;
   }

   public void setIpV4(GeneralIpV4Setting ipV4) {
      this._ipV4 = ipV4;
   }

   public GeneralIpV6Setting getIpV6() {
      return _ipV6;
   }

   public void setIpV6(GeneralIpV6Setting v6) {
      this._ipV6 = v6;
   }

   public DnsSetting getDns() {
      return _dns;
   }

   public void setDns(DnsSetting dns) {
      this._dns = dns;
   }

   public WinsSetting getWins() {
      return _wins;
   }

   public void setWins(WinsSetting wins) {
      this._wins = wins;
   }

   public int getDeviceId() {
      return _deviceId;
   }

   public void setDeviceId(int id) {
      this._deviceId = id;
   }
}
