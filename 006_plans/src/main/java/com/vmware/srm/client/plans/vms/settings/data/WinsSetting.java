/*
 * Pair of WINS server names for one NIC. NicInfoProvider copies the primary and alternate values
 * into the customization's primary and secondary WINS fields.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public class WinsSetting {

   private String _primaryServer;
   private String _alternateServer;

   public WinsSetting() {
   }

   public WinsSetting(String primaryServer, String alternateServer) {
      this._primaryServer = primaryServer;
      this._alternateServer = alternateServer;
   }

   public String getPrimaryServer() {
      return this._primaryServer;
   }

   public void setPrimaryServer(String primaryServer) {
      this._primaryServer = primaryServer;
   }

   public String getAlternateServer() {
      return this._alternateServer;
   }

   public void setAlternateServer(String alternateServer) {
      this._alternateServer = alternateServer;
   }
}
