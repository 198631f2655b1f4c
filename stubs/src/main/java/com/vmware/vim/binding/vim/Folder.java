/*
 * Stand-in for the vmodl bindings: an inventory folder.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Folder extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.ManagedEntity")
   ManagedObjectReference[] getChildEntity();
}
