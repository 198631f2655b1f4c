/* Stand-in for the vmodl bindings: how to reach the lookup service of a server at another site. */
package com.vmware.vim.binding.hms.remote;

public class ForeignSiteParams extends ConnectionParams {

   private String vcUuid;

   public String getVcUuid() {
      return vcUuid;
   }

   public void setVcUuid(String vcUuid) {
      this.vcUuid = vcUuid;
   }
}
