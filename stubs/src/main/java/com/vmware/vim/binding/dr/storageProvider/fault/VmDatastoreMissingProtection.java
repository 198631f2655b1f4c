/* Stand-in for the vmodl bindings: a datastore of the VM is not protected by the group. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class VmDatastoreMissingProtection extends VmProtectionIssue {

   private static final long serialVersionUID = 1L;

   private String dsName;

   public VmDatastoreMissingProtection() {
   }

   public String getDsName() {
      return dsName;
   }

   public void setDsName(String dsName) {
      this.dsName = dsName;
   }
}
