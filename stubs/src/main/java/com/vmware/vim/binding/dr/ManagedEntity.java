/* Stand-in for the vmodl bindings: the base of the disaster-recovery objects that carry permissions (site, folders, groups, plans). */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ManagedEntity extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.dr.ManagedEntity")
   ManagedObjectReference getParentEntity();

   Permission[] getPermission();
}
