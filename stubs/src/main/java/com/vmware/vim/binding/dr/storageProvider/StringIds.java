/* Stand-in for the vmodl bindings: the ids of one object on the protected and on the recovery site. */
package com.vmware.vim.binding.dr.storageProvider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class StringIds extends DataObjectImpl {

   public String protectedId;
   public String recoveryId;

   public StringIds() {
   }

   public String getProtectedId() {
      return protectedId;
   }

   public void setProtectedId(String protectedId) {
      this.protectedId = protectedId;
   }

   public String getRecoveryId() {
      return recoveryId;
   }

   public void setRecoveryId(String recoveryId) {
      this.recoveryId = recoveryId;
   }
}
