/* Stand-in for the vmodl bindings: how a replicated NFS datastore is recovered. */
package com.vmware.vim.binding.dr.storageProvider;

public class NfsRecoverySpec extends DatastoreRecoverySpec {

   private String protectedMountServer;
   private StringIds deviceIds;

   public NfsRecoverySpec() {
   }

   public String getProtectedMountServer() {
      return protectedMountServer;
   }

   public void setProtectedMountServer(String protectedMountServer) {
      this.protectedMountServer = protectedMountServer;
   }

   public StringIds getDeviceIds() {
      return deviceIds;
   }

   public void setDeviceIds(StringIds deviceIds) {
      this.deviceIds = deviceIds;
   }
}
