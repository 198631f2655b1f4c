/* Stand-in for the vmodl bindings: the recovery settings of a VM. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RecoverySettings extends DataObjectImpl {

   public long changeVersion;
   public Status status;

   public RecoverySettings() {
   }

   public long getChangeVersion() {
      return changeVersion;
   }

   public void setChangeVersion(long changeVersion) {
      this.changeVersion = changeVersion;
   }

   public Status getStatus() {
      return status;
   }

   public void setStatus(Status status) {
      this.status = status;
   }

   public enum Status {
      ok,
      syncConflict
   }
}
