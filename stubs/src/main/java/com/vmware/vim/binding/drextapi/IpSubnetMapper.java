/* Stand-in for the vmodl bindings: the subnet rules of the network mappings, kept by the recovery-site server. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface IpSubnetMapper extends ManagedObject {

   void addIpMapping(ManagedObjectReference protectedNetwork, ManagedObjectReference recoveryNetwork,
         IPMapping mapping);

   void removeIpMappings(ManagedObjectReference[] protectedNetworks);
}
