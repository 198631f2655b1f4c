/*
 * Stand-in for the vmodl bindings: a datastore cluster, a folder of datastores.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

public interface StoragePod extends Folder {
}
