/* Stand-in for the vmodl bindings: the resource pool of a VM has no mapping. */
package com.vmware.vim.binding.dr.replication.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MissingResourcePoolMapping extends MissingInventoryMapping {

   private ManagedObjectReference resourcePool;
   private String resourcePoolName;

   public MissingResourcePoolMapping() {
   }

   public ManagedObjectReference getResourcePool() {
      return resourcePool;
   }

   public void setResourcePool(ManagedObjectReference resourcePool) {
      this.resourcePool = resourcePool;
   }

   public String getResourcePoolName() {
      return resourcePoolName;
   }

   public void setResourcePoolName(String resourcePoolName) {
      this.resourcePoolName = resourcePoolName;
   }
}
