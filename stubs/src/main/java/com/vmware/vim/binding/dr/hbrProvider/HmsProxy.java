/* Stand-in for the vmodl bindings: the replication server as seen by a disaster-recovery server. */
package com.vmware.vim.binding.dr.hbrProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HmsProxy extends ManagedObject {

   HmsServerInfo getHmsServerInfo();

   HmsServerInfoByUuid[] getRemoteHmsServerInfo();

   /** Facts about a replication server. */
   public static class HmsServerInfo extends DataObjectImpl {

      private String uuid;
      private String name;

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

   /** The facts about the replication server of another site. */
   public static class HmsServerInfoByUuid extends DataObjectImpl {

      private String uuid;
      public HmsServerInfo hmsServerInfo;

      public String getUuid() {
         return uuid;
      }

      public void setUuid(String uuid) {
         this.uuid = uuid;
      }

      public HmsServerInfo getHmsServerInfo() {
         return hmsServerInfo;
      }

      public void setHmsServerInfo(HmsServerInfo hmsServerInfo) {
         this.hmsServerInfo = hmsServerInfo;
      }
   }
}
