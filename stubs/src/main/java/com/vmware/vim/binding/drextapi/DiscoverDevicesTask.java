/* Stand-in for the vmodl bindings: the task that discovers the replicated devices of the array pairs. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface DiscoverDevicesTask extends ManagedObject {

   boolean isComplete();

   DiscoverDevicesFailure[] getFailures();

   /** A discovery that failed, by name, with its fault. */
   public static class DiscoverDevicesFailure extends DataObjectImpl {

      public String name;
      public MethodFault fault;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public MethodFault getFault() {
         return fault;
      }

      public void setFault(MethodFault fault) {
         this.fault = fault;
      }
   }
}
