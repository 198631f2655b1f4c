/*
 * Stand-in for the vmodl bindings: a datastore.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface Datastore extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   ManagedObjectReference[] getVm();

   Summary getSummary();

   /** The size and free space in bytes. */
   public static class Summary extends DataObjectImpl {

      private long capacity;
      private long freeSpace;
      private boolean accessible;

      public long getCapacity() {
         return capacity;
      }

      public void setCapacity(long capacity) {
         this.capacity = capacity;
      }

      public long getFreeSpace() {
         return freeSpace;
      }

      public void setFreeSpace(long freeSpace) {
         this.freeSpace = freeSpace;
      }

      public boolean isAccessible() {
         return accessible;
      }

      public void setAccessible(boolean accessible) {
         this.accessible = accessible;
      }
   }
}
