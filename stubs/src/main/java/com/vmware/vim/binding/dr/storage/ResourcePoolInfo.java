/* Stand-in for the vmodl bindings: a resource pool with its name. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ResourcePoolInfo extends DataObjectImpl {

   @managedObjectType("com.vmware.vim.binding.vim.ResourcePool")
   private ManagedObjectReference resourcePool;
   private String name;

   public ResourcePoolInfo() {
   }

   public ManagedObjectReference getResourcePool() {
      return resourcePool;
   }

   public void setResourcePool(ManagedObjectReference resourcePool) {
      this.resourcePool = resourcePool;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
