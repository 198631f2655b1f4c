/* Stand-in for the vmodl bindings: an enabled pair of replicated arrays with its storage devices. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicatedArrayPair extends ManagedObject {

   public static class Peer extends DataObjectImpl {

      public String arrayId;
      @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
      public ManagedObjectReference arrayPair;

      public Peer() {
      }

      public String getArrayId() {
         return arrayId;
      }

      public void setArrayId(String arrayId) {
         this.arrayId = arrayId;
      }

      public ManagedObjectReference getArrayPair() {
         return arrayPair;
      }

      public void setArrayPair(ManagedObjectReference arrayPair) {
         this.arrayPair = arrayPair;
      }
   }

   public static class DeviceDiscoveryStatus extends DataObjectImpl {

      public MethodFault fault;
      public MethodFault[] peerMatchingFault;

      public DeviceDiscoveryStatus() {
      }

      public MethodFault getFault() {
         return fault;
      }

      public void setFault(MethodFault fault) {
         this.fault = fault;
      }

      public MethodFault[] getPeerMatchingFault() {
         return peerMatchingFault;
      }

      public void setPeerMatchingFault(MethodFault[] peerMatchingFault) {
         this.peerMatchingFault = peerMatchingFault;
      }
   }

   ArrayInfo getInfo();

   Peer getPeer();

   @managedObjectType("com.vmware.vim.binding.dr.storage.ArrayManager")
   ManagedObjectReference getOwner();

   StorageDevice[] getDevice();

   ReplicatedDatastore[] getReplicatedDatastore();

   ReplicatedRdm[] getReplicatedRdm();

   DeviceDiscoveryStatus getDeviceDiscoveryStatus();

   boolean isStretchedStorageSupport();

   @managedObjectType("com.vmware.vim.binding.vim.Task")
   ManagedObjectReference[] getTaskInProgress();

   void discoverDevices(boolean localOnly, Future<ManagedObjectReference> result);
}
