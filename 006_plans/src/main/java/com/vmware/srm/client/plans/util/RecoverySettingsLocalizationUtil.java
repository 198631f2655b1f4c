/*
 * Turns three enum values into display text: a VM's recovery status, its priority group and its
 * final power state. Each value is mapped to a key in Constants and resolved through PlanL10N.
 * Each method first resolves a fallback label, returns it at once for null input, and then
 * overwrites it in a switch. Unmapped values are handled differently: an unlisted recovery status
 * throws, while an unlisted priority or power state keeps the unknown label.
 */
package com.vmware.srm.client.plans.util;

import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.data.RecoveryPlanVmRecoveryStatus;
import com.vmware.vim.binding.vim.VirtualMachine;

public class RecoverySettingsLocalizationUtil {

   /* Localize VmRecoveryStatus enum */
   public static String getLocalizedRecoveryStatus(RecoveryPlanVmRecoveryStatus status) {
      // This is resolved before any check, so every call performs this lookup even when a specific
      // label later replaces it.
      String result = PlanL10N.localize(Constants.STATUS_UNKNOWN_KEY);

      // The guard must come first because switching on a null enum throws NullPointerException.
      // Unknown is also caught here because the switch has no case for it and would otherwise
      // reach the throwing default.
      if (status == null || status.equals(RecoveryPlanVmRecoveryStatus.Unknown)) {
         return result;
      }

      switch (status) {
         case ReadyToRecover:
            result = PlanL10N.localize(Constants.STATUS_READY_RECOVERY_KEY);
            break;
         case TestInProgress:
            result = PlanL10N.localize(Constants.STATUS_TEST_IN_PROGRESS_KEY);
            break;
         case TestSucceeded:
            result = PlanL10N.localize(Constants.STATUS_TEST_SUCCESS_KEY);
            break;
         case TestWarning:
            result = PlanL10N.localize(Constants.STATUS_TEST_WARNING_KEY);
            break;
         case TestError:
            result = PlanL10N.localize(Constants.STATUS_TEST_ERROR_KEY);
            break;
         case TestIncomplete:
            result = PlanL10N.localize(Constants.STATUS_TEST_INCOMPLETE_KEY);
            break;
         case CleanupInProgress:
            result = PlanL10N.localize(Constants.STATUS_CLEANUP_IN_PROGRESS_KEY);
            break;
         case CleanupError:
            result = PlanL10N.localize(Constants.STATUS_CLEANUP_ERROR_KEY);
            break;
         case CleanupIncomplete:
            result = PlanL10N.localize(Constants.STATUS_CLEANUP_INCOMPLETE_KEY);
            break;
         case RecoveryInProgress:
            result = PlanL10N.localize(Constants.STATUS_RECOVERY_IN_PROGRESS_KEY);
            break;
         case RecoverySucceeded:
            result = PlanL10N.localize(Constants.STATUS_RECOVERY_SUCCESS_KEY);
            break;
         case RecoveryWarning:
            result = PlanL10N.localize(Constants.STATUS_RECOVERY_WARNING_KEY);
            break;
         case RecoveryError:
            result = PlanL10N.localize(Constants.STATUS_RECOVERY_ERROR_KEY);
            break;
         case RecoveryIncomplete:
            result = PlanL10N.localize(Constants.STATUS_RECOVERY_INCOMPLETE_KEY);
            break;
         case ReprotectInProgress:
            result = PlanL10N.localize(Constants.STATUS_REPROTECT_IN_PROGRESS_KEY);
            break;
         case ReprotectError:
            result = PlanL10N.localize(Constants.STATUS_REPROTECT_ERROR_KEY);
            break;
         case ReprotectIncomplete:
            result = PlanL10N.localize(Constants.STATUS_REPROTECT_INCOMPLETE_KEY);
            break;
         // Any constant not listed above fails loudly here instead of falling back, so a status
         // added to the enum needs its own case.
         default:
            throw new IllegalArgumentException("Unknown VM recovery status: " + status);
      }
      return result;
   }

   /* Return localized Priority Group name */
   public static String getLocalizedPriorityGroup(PriorityGroup priority) {
      String result = PlanL10N.localize(Constants.PRIORITY_GROUP_UNKNOWN);

      if (priority == null) {
         return result;
      }

      // Example: p3 resolves priorityGroup.priority3 and returns that text in place of the
      // unknown-group label.
      switch (priority) {
         case p1:
            result = PlanL10N.localize(Constants.PRIORITY_GROUP_P1);
            break;
         case p2:
            result = PlanL10N.localize(Constants.PRIORITY_GROUP_P2);
            break;
         case p3:
            result = PlanL10N.localize(Constants.PRIORITY_GROUP_P3);
            break;
         case p4:
            result = PlanL10N.localize(Constants.PRIORITY_GROUP_P4);
            break;
         case p5:
            result = PlanL10N.localize(Constants.PRIORITY_GROUP_P5);
            break;
         // Any priority other than p1 to p5 keeps the unknown-group label instead of throwing.
         default:
            break;
      }
      return result;
   }

   /* Return localized Power State */
   public static String getLocalizedPowerState(VirtualMachine.PowerState powerState) {
      String result = PlanL10N.localize(Constants.POWER_STATE_UNKNOWN);

      // Checked before the switch, which would throw NullPointerException on a null enum.
      if (powerState == null) {
         return result;
      }

      switch (powerState) {
         case poweredOn:
            result = PlanL10N.localize(Constants.POWER_STATE_ON);
            break;
         case poweredOff:
            result = PlanL10N.localize(Constants.POWER_STATE_OFF);
            break;
         // Any other power state keeps the unknown label instead of throwing.
         default:
            break;
      }
      return result;
   }
}
