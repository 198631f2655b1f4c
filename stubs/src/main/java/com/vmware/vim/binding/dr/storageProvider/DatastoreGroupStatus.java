/* Stand-in for the vmodl bindings: whether a datastore group is protected whole, in part, or by several groups. */
package com.vmware.vim.binding.dr.storageProvider;

public enum DatastoreGroupStatus {
   complete, incomplete, split
}
