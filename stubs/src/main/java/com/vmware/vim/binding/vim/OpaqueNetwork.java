/* Stand-in for the vmodl bindings: a network that a manager outside the VC server provides. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public interface OpaqueNetwork extends Network {

   public static class Summary extends DataObjectImpl {

      private String opaqueNetworkId;

      public String getOpaqueNetworkId() {
         return opaqueNetworkId;
      }

      public void setOpaqueNetworkId(String opaqueNetworkId) {
         this.opaqueNetworkId = opaqueNetworkId;
      }
   }
}
