/* Stand-in for the vmodl bindings: a datastore of the group is not on replicated storage. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class DatastoreNotReplicated extends DatastoreProtectionIssue {

   private static final long serialVersionUID = 1L;

   private String dsName;

   public DatastoreNotReplicated() {
   }

   public String getDsName() {
      return dsName;
   }

   public void setDsName(String dsName) {
      this.dsName = dsName;
   }
}
