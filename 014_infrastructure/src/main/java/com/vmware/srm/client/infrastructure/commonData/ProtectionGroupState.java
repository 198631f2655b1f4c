package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.vim.binding.dr.replication.ProtectionGroup;

/**
 * The state of a protection group, as sent to the UI.
 */
public enum ProtectionGroupState {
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
   partiallyReversedReplication;

   /** Null for null. */
   public static ProtectionGroupState fromState(ProtectionGroup.State state) {
      return state == null ? null : valueOf(state.name());
   }
}
