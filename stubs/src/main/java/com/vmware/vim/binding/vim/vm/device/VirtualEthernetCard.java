/* Stand-in for the vmodl bindings: a network card of a virtual machine and its kinds of network. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class VirtualEthernetCard extends VirtualDevice {

   /**
    * Lacks the vSphere API's inPassthroughMode flag; only the network reference is kept.
    */
   public static class NetworkBackingInfo extends DeviceBackingInfo {

      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference network;

      public ManagedObjectReference getNetwork() {
         return network;
      }

      public void setNetwork(ManagedObjectReference network) {
         this.network = network;
      }
   }

   public static class DistributedVirtualPortBackingInfo extends BackingInfo {

      public PortConnection port;

      public PortConnection getPort() {
         return port;
      }

      public void setPort(PortConnection port) {
         this.port = port;
      }
   }

   /**
    * Lacks the vSphere API's opaqueNetworkType field; only the network id is kept.
    */
   public static class OpaqueNetworkBackingInfo extends BackingInfo {

      public String opaqueNetworkId;

      public String getOpaqueNetworkId() {
         return opaqueNetworkId;
      }

      public void setOpaqueNetworkId(String opaqueNetworkId) {
         this.opaqueNetworkId = opaqueNetworkId;
      }
   }
}
