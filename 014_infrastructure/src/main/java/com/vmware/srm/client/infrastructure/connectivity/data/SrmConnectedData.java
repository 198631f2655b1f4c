package com.vmware.srm.client.infrastructure.connectivity.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Whether the user is logged in to the paired SRM and whether the SRM sees its paired site.
 */
public class SrmConnectedData implements DrData {

   private boolean _authenticated;
   private boolean _remoteSiteConnected;

   public SrmConnectedData() {
   }

   public SrmConnectedData(boolean authenticated, boolean remoteSiteConnected) {
      _authenticated = authenticated;
      _remoteSiteConnected = remoteSiteConnected;
   }

   public boolean isAuthenticated() {
      return _authenticated;
   }

   public void setAuthenticated(boolean authenticated) {
      _authenticated = authenticated;
   }

   public boolean isRemoteSiteConnected() {
      return _remoteSiteConnected;
   }

   public void setRemoteSiteConnected(boolean remoteSiteConnected) {
      _remoteSiteConnected = remoteSiteConnected;
   }
}
