/* Stand-in for the vmodl bindings: how to reach a replication server's lookup service. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ConnectionParams extends DataObjectImpl {

   private String uri;
   private String thumbprint;

   public String getUri() {
      return uri;
   }

   public void setUri(String uri) {
      this.uri = uri;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }
}
