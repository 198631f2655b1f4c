/* Stand-in for the vmodl bindings: an array manager, which connects a storage adapter to the arrays it manages. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface ArrayManager extends ManagedObject {

   public static class ArrayDiscoveryStatus extends DataObjectImpl {

      public Calendar startTimestamp;
      public Calendar completeTimestamp;
      public MethodFault fault;

      public ArrayDiscoveryStatus() {
      }

      public Calendar getStartTimestamp() {
         return startTimestamp;
      }

      public void setStartTimestamp(Calendar startTimestamp) {
         this.startTimestamp = startTimestamp;
      }

      public Calendar getCompleteTimestamp() {
         return completeTimestamp;
      }

      public void setCompleteTimestamp(Calendar completeTimestamp) {
         this.completeTimestamp = completeTimestamp;
      }

      public MethodFault getFault() {
         return fault;
      }

      public void setFault(MethodFault fault) {
         this.fault = fault;
      }
   }

   String getName();

   @managedObjectType("com.vmware.vim.binding.dr.storage.StorageAdapter")
   ManagedObjectReference getAdapter();

   AdapterConnectionSpec[] getConnectionSpec();

   ArrayInfo[] getArrayInfo();

   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   ManagedObjectReference[] getArrayPair();

   ArrayDiscoveryStatus getArrayDiscoveryStatus();

   void discoverArrays(Future<ManagedObjectReference> result);

   void addArrayPair(String arrayId, ManagedObjectReference remoteSite, String peerArrayId,
         Future<ManagedObjectReference> result);

   void removeArrayPair(ManagedObjectReference arrayPair, Future<ManagedObjectReference> result);

   void reconfigure(String name, AdapterConnectionSpec[] connectionSpec, Future<ManagedObjectReference> result);
}
