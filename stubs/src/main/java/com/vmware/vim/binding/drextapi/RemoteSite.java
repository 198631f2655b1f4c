/* Stand-in for the vmodl bindings: the site paired with the local one, as the local server sees it. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RemoteSite extends DataObjectImpl {

   public String uuid;
   public String name;
   public String vcUrl;
   public String vcInstanceUuid;
   public String lkpUrl;
   public Boolean connected;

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

   public String getVcUrl() {
      return vcUrl;
   }

   public void setVcUrl(String vcUrl) {
      this.vcUrl = vcUrl;
   }

   public String getVcInstanceUuid() {
      return vcInstanceUuid;
   }

   public void setVcInstanceUuid(String vcInstanceUuid) {
      this.vcInstanceUuid = vcInstanceUuid;
   }

   public String getLkpUrl() {
      return lkpUrl;
   }

   public void setLkpUrl(String lkpUrl) {
      this.lkpUrl = lkpUrl;
   }

   public Boolean getConnected() {
      return connected;
   }

   public void setConnected(Boolean connected) {
      this.connected = connected;
   }
}
