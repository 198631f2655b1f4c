package com.vmware.srm.client.infrastructure.utils;

import com.vmware.srm.client.infrastructure.commonData.ProtectionGroupState;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells from its state on which side of the pair a group or protected VM is: the protected site
 * or the recovery site.
 */
public class ProtectionGroupUtil {

   /** The states a group has on the protected site; every other state is a recovery-site one. */
   private static final Set<String> PROTECTED_SITE_STATES = new HashSet<>(Arrays.asList(
         "active", "deactivating", "partiallyDeactivated", "deactivated", "reprotectBegun",
         "reversedReplication", "reprotectedSource"));

   public static boolean isProtectionGroupInProtectedSiteState(ProtectionGroup.State state) {
      return state != null && PROTECTED_SITE_STATES.contains(state.name());
   }

   public static boolean isProtectionGroupInProtectedSiteState(ProtectionGroupState state) {
      return state != null && PROTECTED_SITE_STATES.contains(state.name());
   }

   /** A protected VM follows the state names of its group. */
   public static boolean isProtectedVmInProtectedSiteState(ProtectedVm.State state) {
      return state != null && PROTECTED_SITE_STATES.contains(state.toString());
   }
}
