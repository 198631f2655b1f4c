/* Stand-in for the vmodl bindings: the datastore of the VM's configuration is not on replicated storage. */
package com.vmware.vim.binding.dr.storageProvider.fault;

public class VmHomeDatastoreNotReplicated extends VmProtectionIssue {

   private static final long serialVersionUID = 1L;

   public VmHomeDatastoreNotReplicated() {
   }
}
