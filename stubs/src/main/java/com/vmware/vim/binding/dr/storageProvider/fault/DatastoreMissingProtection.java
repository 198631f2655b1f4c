/* Stand-in for the vmodl bindings: a datastore that must be protected with the group is not in it. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class DatastoreMissingProtection extends DatastoreProtectionIssue {

   private static final long serialVersionUID = 1L;

   public DatastoreMissingProtection() {
   }
}
