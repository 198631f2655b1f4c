/* Stand-in for the vmodl bindings: a paired replication server. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HmsServer extends ManagedObject {

   /** Facts about a paired replication server. */
   public static class Info extends ServerInfo {

      private ConnectionParams connectionParams;
      private String pairedVcSiteName;
      private String uuid;
      private String name;

      public ConnectionParams getConnectionParams() {
         return connectionParams;
      }

      public void setConnectionParams(ConnectionParams connectionParams) {
         this.connectionParams = connectionParams;
      }

      public String getPairedVcSiteName() {
         return pairedVcSiteName;
      }

      public void setPairedVcSiteName(String pairedVcSiteName) {
         this.pairedVcSiteName = pairedVcSiteName;
      }

      public String getUuid() {
         return uuid;
      }

      public void setUuid(String uuid) {
         this.uuid = uuid;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
