/*
 * Stand-in for the vmodl bindings: the base of the inventory objects of a VC.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ManagedEntity extends ManagedObject {

   String getName();

   @managedObjectType("com.vmware.vim.binding.vim.ManagedEntity")
   ManagedObjectReference getParent();

   /** The overall status of the entity. */
   enum Status {
      gray, green, yellow, red
   }

   Status getOverallStatus();
}
