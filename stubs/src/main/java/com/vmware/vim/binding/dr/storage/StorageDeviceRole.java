/* Stand-in for the vmodl bindings: the replication role of a storage device. */
package com.vmware.vim.binding.dr.storage;

public enum StorageDeviceRole {
   source, target, demotedSource, promotedTarget
}
