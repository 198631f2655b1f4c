/* Stand-in for the vmodl bindings: the inventory mappings of a disaster-recovery site. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface InventoryMapperBase extends ManagedObject {

   /** A network and the network that replaces it in a test recovery (none: an isolated one). */
   public static class TestNetworkMapping extends DataObjectImpl {

      private ManagedObjectReference key;
      private ManagedObjectReference testNetwork;

      public TestNetworkMapping() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ManagedObjectReference getTestNetwork() {
         return testNetwork;
      }

      public void setTestNetwork(ManagedObjectReference testNetwork) {
         this.testNetwork = testNetwork;
      }
   }
}
