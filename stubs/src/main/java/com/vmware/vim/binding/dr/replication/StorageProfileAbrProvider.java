/* Stand-in for the vmodl bindings: the array-based replication provider of the storage-policy protection groups. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface StorageProfileAbrProvider extends ManagedObject {
}
