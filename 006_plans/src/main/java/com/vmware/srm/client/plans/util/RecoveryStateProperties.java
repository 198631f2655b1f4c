/*
 * Pairs a recovery plan's state with its overall status and derives, once in the constructor,
 * which status image to show. Most states map directly to an image, while two groups also consult
 * the status. The fields are public and the image is not recomputed, so changing state or status
 * afterwards leaves statusImage stale.
 */
package com.vmware.srm.client.plans.util;

import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.srm.client.plans.data.PlanStatusImage;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;

public class RecoveryStateProperties {

   public RecoveryPlan.RecoveryState state;
   public PlanStatus status;
   public PlanStatusImage statusImage;

   /**
    * Both fields must be assigned before getImage runs, because it reads state and status; a null
    * state makes its switch throw NullPointerException.
    */
   public RecoveryStateProperties(final PlanStatus status, final RecoveryPlan.RecoveryState state) {
      this.status = status;
      this.state = state;
      statusImage = getImage();
   }

   private PlanStatusImage getImage() {
      PlanStatusImage result;

      switch (state) {
         case readySending:
         case readyReceiving:
            result = PlanStatusImage.Default;
            break;
         case noProtectionGroups:
         case readyMixed:
         case unknownState:
         case syncConflict:
            result = PlanStatusImage.PlanError;
            break;
         case deleting:
         case testInitiated:
         case failoverInitiated:
         case reprotectInitiated:
         case reprotectInProgress:
         case cleanupInProgress:
            result = PlanStatusImage.Running;
            break;
         case groupsInUse:
            result = PlanStatusImage.GroupsInUse;
            break;
         case testComplete:
         case failedOver:
            result = PlanStatusImage.Complete;
            break;
         case testInterrupted:
         case cleanupIncomplete:
         case cleanupInterrupted:
         case peerFailedOver:
         case partialFailover:
         case failoverIncomplete:
         case failoverInterrupted:
         case partialReprotect:
         case reprotectIncomplete:
         case peerReprotectIncomplete:
         case reprotectInterrupted:
            result = PlanStatusImage.Warning;
            break;
         // Example: failedOverSplit with status RecoverySplitBrain shows PlanError; with any other
         // status it shows Complete.
         case failedOverSplit:
            result =
                  status == PlanStatus.RecoverySplitBrain ? PlanStatusImage.PlanError :
                       PlanStatusImage.Complete;
            break;
         // While a test or failover is running, a WaitingForUserInput status shows Waiting instead
         // of Running.
         case testInProgress:
         case failoverInProgress:
            result =
                  status == PlanStatus.WaitingForUserInput ? PlanStatusImage.Waiting :
                       PlanStatusImage.Running;
            break;
         // Any state not listed throws IllegalArgumentException, so a new RecoveryState constant
         // needs a case here before this object can be built for it.
         default:
            throw new IllegalArgumentException(
                  "Unknown recovery plan state: " + state.toString());
      }
      return result;
   }
}
