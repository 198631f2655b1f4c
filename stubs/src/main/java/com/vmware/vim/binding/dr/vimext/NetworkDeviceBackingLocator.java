/* Stand-in for the vmodl bindings: the network of a network card on recovery. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class NetworkDeviceBackingLocator extends DeviceBackingLocator {

   @managedObjectType("com.vmware.vim.binding.vim.Network")
   public ManagedObjectReference network;

   public NetworkDeviceBackingLocator() {
   }

   public NetworkDeviceBackingLocator(ManagedObjectReference network) {
      this.network = network;
   }

   public ManagedObjectReference getNetwork() {
      return network;
   }

   public void setNetwork(ManagedObjectReference network) {
      this.network = network;
   }
}
