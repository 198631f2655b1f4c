/* Stand-in for the vmodl bindings: a datastore of the group is protected by another group too. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class DatastoreProtectionConflict extends DatastoreProtectionIssue {

   private static final long serialVersionUID = 1L;

   private String groupName;

   public DatastoreProtectionConflict() {
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }
}
