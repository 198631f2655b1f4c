/* Stand-in for the vmodl bindings: a protection group of a disaster-recovery server. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProtectionGroup extends ManagedObject {

   /** The first seven are the states of a group on the protected site, the others on the recovery site. */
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
