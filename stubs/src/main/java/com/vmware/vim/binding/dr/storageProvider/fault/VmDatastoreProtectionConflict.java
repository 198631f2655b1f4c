/* Stand-in for the vmodl bindings: a datastore of the VM is protected by another group. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class VmDatastoreProtectionConflict extends VmProtectionIssue {

   private static final long serialVersionUID = 1L;

   private String dsName;

   public VmDatastoreProtectionConflict() {
   }

   public String getDsName() {
      return dsName;
   }

   public void setDsName(String dsName) {
      this.dsName = dsName;
   }
}
