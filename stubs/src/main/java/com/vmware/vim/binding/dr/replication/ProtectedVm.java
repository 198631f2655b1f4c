/* Stand-in for the vmodl bindings: a virtual machine protected by a group. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProtectedVm extends ManagedObject {

   /** A protected VM takes the state names of its group, see {@link ProtectionGroup.State}. */
   enum State {
      active,
      deactivating,
      partiallyDeactivated,
      deactivated,
      reprotectBegun,
      reversedReplication,
      reprotectedSource,
      shadowing,
      recovering,
      partiallyRecovered,
      recovered,
      startingTest,
      testing,
      finishingTest,
      reprotectedDest,
      reversingReplication,
      partiallyReversedReplication
   }
}
