/* Stand-in for the vmodl bindings: a test network mapping kept in the settings of a recovery plan. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TestNetworkMapping extends InventoryMapperBase.TestNetworkMapping {

   public TestNetworkMapping() {
   }

   public TestNetworkMapping(ManagedObjectReference key, ManagedObjectReference testNetwork) {
      setKey(key);
      setTestNetwork(testNetwork);
   }
}
