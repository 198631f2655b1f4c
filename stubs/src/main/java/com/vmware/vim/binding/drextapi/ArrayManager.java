/* Stand-in for the vmodl bindings: an array manager (a storage replication adapter and its arrays). */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ArrayManager extends ManagedObject {

   ArrayManagerInfo readInfo();

   ArrayDiscoveryStatus getArrayDiscoveryStatus();

   @managedObjectType("com.vmware.vim.binding.drextapi.ReplicatedArrayPair")
   ManagedObjectReference[] queryReplicatedArrayPairs();

   public static class ArrayManagerInfo extends DataObjectImpl {

      private String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   /** The outcome of the last array discovery; no fault: it succeeded. */
   public static class ArrayDiscoveryStatus extends DataObjectImpl {

      private Exception fault;

      public Exception getFault() {
         return fault;
      }

      public void setFault(Exception fault) {
         this.fault = fault;
      }
   }
}
