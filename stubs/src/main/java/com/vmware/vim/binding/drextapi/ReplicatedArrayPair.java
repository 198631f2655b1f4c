/* Stand-in for the vmodl bindings: a pair of replicated arrays of an array manager. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ReplicatedArrayPair extends ManagedObject {

   DeviceDiscoveryStatus getDeviceDiscoveryStatus();

   /** The outcome of the last device discovery of the pair. */
   public static class DeviceDiscoveryStatus extends DataObjectImpl {

      private Exception fault;
      private Exception[] peerMatchingFault;

      public Exception getFault() {
         return fault;
      }

      public void setFault(Exception fault) {
         this.fault = fault;
      }

      public Exception[] getPeerMatchingFault() {
         return peerMatchingFault;
      }

      public void setPeerMatchingFault(Exception[] peerMatchingFault) {
         this.peerMatchingFault = peerMatchingFault;
      }
   }
}
