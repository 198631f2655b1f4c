/*
 * Extends the inventory mapping bean with four string ids that name a storage policy on each side
 * of the pair: a profile id and a site id for the protected side, and the same two for the
 * recovery side. The strings are stored as given, with no format or null checks.
 */
package com.vmware.dr.client.shared.data.mappings;

/**
 * Storage policy mapping; the policies are named by profile id and site id.
 */
public class StorageProfileMappingData extends InventoryMappingData {
   private String _protectedProfileId;
   private String _recoveryProfileId;
   private String _protectedSiteId;
   private String _recoverySiteId;

   public String getProtectedProfileId() {
      return _protectedProfileId;
   }

   public void setProtectedProfileId(String protectedProfileId) {
      _protectedProfileId = protectedProfileId;
   }

   public String getRecoveryProfileId() {
      return _recoveryProfileId;
   }

   public void setRecoveryProfileId(String recoveryProfileId) {
      _recoveryProfileId = recoveryProfileId;
   }

   public String getProtectedSiteId() {
      return _protectedSiteId;
   }

   public void setProtectedSiteId(String protectedSiteId) {
      _protectedSiteId = protectedSiteId;
   }

   public String getRecoverySiteId() {
      return _recoverySiteId;
   }

   public void setRecoverySiteId(String recoverySiteId) {
      _recoverySiteId = recoverySiteId;
   }
}
