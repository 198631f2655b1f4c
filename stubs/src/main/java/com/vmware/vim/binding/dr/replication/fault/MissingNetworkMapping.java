/* Stand-in for the vmodl bindings: a network of a VM has no mapping. */
package com.vmware.vim.binding.dr.replication.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MissingNetworkMapping extends MissingInventoryMapping {

   private ManagedObjectReference network;
   private String networkName;

   public MissingNetworkMapping() {
   }

   public ManagedObjectReference getNetwork() {
      return network;
   }

   public void setNetwork(ManagedObjectReference network) {
      this.network = network;
   }

   public String getNetworkName() {
      return networkName;
   }

   public void setNetworkName(String networkName) {
      this.networkName = networkName;
   }
}
