/* Stand-in for the vmodl bindings: the options of a recovery plan run. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RecoveryOptions extends DataObjectImpl {

   public boolean syncData;

   public boolean isSyncData() {
      return syncData;
   }

   public void setSyncData(boolean syncData) {
      this.syncData = syncData;
   }
}
