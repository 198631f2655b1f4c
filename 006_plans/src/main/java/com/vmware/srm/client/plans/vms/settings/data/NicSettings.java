/*
 * Describes one virtual NIC for recovery: its device id, the protected and recovery site names,
 * whether the recovery site is local and whether the guest runs Windows. It also holds up to three
 * IpSettings blocks: primary, secondary and protected-site. The full constructor allocates the
 * primary and secondary blocks empty but leaves the protected-site block null until
 * setProtectedSiteIpSettings is called. Every field can be replaced later through its setter.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public class NicSettings {
   // Nic general information
   private int _deviceId;
   private String _protectedSiteName;
   private String _recoverySiteName;
   private boolean _isRecoverySiteLocal;
   private boolean _isWindowsGuest;

   // Nic Ip settings
   private IpSettings _primaryIpSettings;
   private IpSettings _secondaryIpSettings;
   private IpSettings _protectedSiteIpSettings;

   /**
    * Leaves every field at its Java default: id 0, null names, false flags and all three
    * IpSettings references null. Callers must set those references before reading nested values.
    */
   public NicSettings() {
   }

   public NicSettings(int deviceId, String protectedSiteName, String recoverySiteName,
         boolean isRecoverySiteLocal, boolean isWindowsGuest) {
      this._deviceId = deviceId;
      this._protectedSiteName = protectedSiteName;
      this._recoverySiteName = recoverySiteName;
      this._isRecoverySiteLocal = isRecoverySiteLocal;
      this._isWindowsGuest = isWindowsGuest;
      // Both blocks start as empty objects rather than null, so callers can fill them in through
      // the getters. The protected-site block is not allocated here, and
      // getProtectedSiteIpSettings returns null until it is set.
      this._primaryIpSettings = new IpSettings();
      this._secondaryIpSettings = new IpSettings();
   }

   public int getDeviceId() {
      return _deviceId;
   }

   public void setDeviceId(int deviceId) {
      this._deviceId = deviceId;
   }

   public String getProtectedSiteName() {
      return _protectedSiteName;
   }

   public void setProtectedSiteName(String siteName) {
      this._protectedSiteName = siteName;
   }

   public String getRecoverySiteName() {
      return _recoverySiteName;
   }

   public void setRecoverySiteName(String siteName) {
      this._recoverySiteName = siteName;
   }

   public boolean getIsRecoverySiteLocal() {
      return _isRecoverySiteLocal;
   }

   public void setIsRecoverySiteLocal(boolean isLocal) {
      this._isRecoverySiteLocal = isLocal;
   }

   public boolean getIsWindowsGuest() {
      return _isWindowsGuest;
   }

   public void setIsWindowsGuest(boolean isWindowsGuest) {
      this._isWindowsGuest = isWindowsGuest;
   }

   public IpSettings getPrimaryIpSettings() {
      return _primaryIpSettings;
   }

   public void setPrimaryIpSettings(IpSettings ipSettings) {
      this._primaryIpSettings = ipSettings;
   }

   public IpSettings getSecondaryIpSettings() {
      return _secondaryIpSettings;
   }

   public void setSecondaryIpSettings(IpSettings ipSettings) {
      this._secondaryIpSettings = ipSettings;
   }

   public IpSettings getProtectedSiteIpSettings() {
      return _protectedSiteIpSettings;
   }

   public void setProtectedSiteIpSettings(IpSettings ipSettings) {
      this._protectedSiteIpSettings = ipSettings;
   }
}
