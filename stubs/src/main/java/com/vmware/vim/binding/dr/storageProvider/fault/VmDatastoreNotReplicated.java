/* Stand-in for the vmodl bindings: a datastore of the VM is not on replicated storage. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class VmDatastoreNotReplicated extends VmProtectionIssue {

   private static final long serialVersionUID = 1L;

   private String dsName;

   public VmDatastoreNotReplicated() {
   }

   public String getDsName() {
      return dsName;
   }

   public void setDsName(String dsName) {
      this.dsName = dsName;
   }
}
