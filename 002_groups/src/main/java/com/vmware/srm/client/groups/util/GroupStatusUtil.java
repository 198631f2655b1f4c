/*
 * Turns the pair of states a protection group has on its two sites into one GroupStatus, and turns
 * a GroupStatus into a localized label. A static table indexed by enum ordinal, with the
 * protected-site state on the first axis and the recovery-site state on the second, is filled once
 * when the class loads from a literal list of state pairs. extractStatusByStates decides which
 * argument belongs on the protected site, reads the table in that order and throws for any pair
 * the list does not cover. getStatusLabel does not use the table: it picks a resource key for each
 * status and passes it to GroupL10N.localize.
 */
package com.vmware.srm.client.groups.util;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;

/**
 * Contains methods for creating the group statuses and extracting it from the underlying group
 * states.
 */
public class GroupStatusUtil {

   /**
    * Square lookup table with one row and one column per ProtectionGroup.State constant, so any
    * state ordinal is a valid index on either axis. The row is the protected-site state and the
    * column is the recovery-site state. Only the cells named in the static block below get a
    * value. Every other cell stays null, and extractStatusByStates reports null as an unsupported
    * combination.
    */
   static private GroupStatus[][] sStatesMapObj =
         new GroupStatus[ProtectionGroup.State.values().length][ProtectionGroup.State
               .values().length];

   static {
      // Each row holds three values: the protected-site state, the recovery-site state and the
      // status for that pair. Object[] lets the three types share one literal, and the loop below
      // casts them back, so a row with its values in another order fails with ClassCastException
      // when the class loads. Several pairs appear in both orders, such as reprotectedSource with
      // shadowing and shadowing with reprotectedSource, which both give Reprotecting, so those
      // cells answer whichever state the lookup puts first. A pair left out here makes the lookup
      // throw, so a new state combination needs its own row.
      Object[][] states = new Object[][]{
            // @formatter:off
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.shadowing,
                  GroupStatus.Ready
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.recovering,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.partiallyRecovered,
                  GroupStatus.PartiallyRecovered
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.recovered,
                  GroupStatus.Recovered
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.startingTest,
                  GroupStatus.Testing
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.testing,
                  GroupStatus.TestComplete
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.finishingTest,
                  GroupStatus.CleaningUp
            },
            {
                  ProtectionGroup.State.active,
                  ProtectionGroup.State.reprotectedDest,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.shadowing,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.recovering,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.partiallyRecovered,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.recovered,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.startingTest,
                  GroupStatus.Testing
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.testing,
                  GroupStatus.TestComplete
            },
            {
                  ProtectionGroup.State.deactivating,
                  ProtectionGroup.State.finishingTest,
                  GroupStatus.CleaningUp
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.shadowing,
                  GroupStatus.PartiallyRecovered
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.recovering,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.partiallyRecovered,
                  GroupStatus.PartiallyRecovered
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.recovered,
                  GroupStatus.PartiallyRecovered
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.startingTest,
                  GroupStatus.Testing
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.testing,
                  GroupStatus.TestComplete
            },
            {
                  ProtectionGroup.State.partiallyDeactivated,
                  ProtectionGroup.State.finishingTest,
                  GroupStatus.CleaningUp
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.shadowing,
                  GroupStatus.PartiallyRecovered
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.recovering,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.partiallyRecovered,
                  GroupStatus.PartiallyRecovered
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.recovered,
                  GroupStatus.Recovered
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.startingTest,
                  GroupStatus.Testing
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.testing,
                  GroupStatus.TestComplete
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.finishingTest,
                  GroupStatus.CleaningUp
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.reversingReplication,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.partiallyReversedReplication,
                  GroupStatus.PartiallyReprotected
            },
            {
                  ProtectionGroup.State.reprotectBegun,
                  ProtectionGroup.State.recovered,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectBegun,
                  ProtectionGroup.State.reversingReplication,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectBegun,
                  ProtectionGroup.State.partiallyReversedReplication,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reversedReplication,
                  ProtectionGroup.State.reprotectedDest,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.reprotectedDest,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.shadowing,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.shadowing,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.recovering,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.recovering,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.partiallyRecovered,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.partiallyRecovered,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.Recovering
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.recovered,
                  GroupStatus.Recovered
            },
            {
                  ProtectionGroup.State.recovered,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.Recovered
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.startingTest,
                  GroupStatus.Testing
            },
            {
                  ProtectionGroup.State.startingTest,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.Testing
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.testing,
                  GroupStatus.TestComplete
            },
            {
                  ProtectionGroup.State.testing,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.TestComplete
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.finishingTest,
                  GroupStatus.CleaningUp
            },
            {
                  ProtectionGroup.State.finishingTest,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.CleaningUp
            },
            {
                  ProtectionGroup.State.reprotectBegun,
                  ProtectionGroup.State.reversedReplication,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reversedReplication,
                  ProtectionGroup.State.reprotectBegun,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectBegun,
                  ProtectionGroup.State.reprotectedSource,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reprotectedSource,
                  ProtectionGroup.State.reprotectBegun,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.deactivated,
                  ProtectionGroup.State.reversedReplication,
                  GroupStatus.Reprotecting
            },
            {
                  ProtectionGroup.State.reversedReplication,
                  ProtectionGroup.State.deactivated,
                  GroupStatus.Reprotecting
            }
            // @formatter:on
      };
      // Copies each row into its cell, using the two ordinals as indices. For example, {active,
      // shadowing, Ready} sets sStatesMapObj[active.ordinal()][shadowing.ordinal()] to Ready. Rows
      // are applied in list order, so if a pair were listed twice the later status would replace
      // the earlier one.
      for (Object[] entry : states) {
         sStatesMapObj[((ProtectionGroup.State) entry[0]).ordinal()][((ProtectionGroup.State) entry[1])
               .ordinal()] = (GroupStatus) entry[2];
      }
   }

   /**
    * Converts GroupStatus to proper localizable string.
    * @param status {@link GroupStatus}.
    * @return Status label.
    */
   public static String getStatusLabel (GroupStatus status) {
      // The unknown key is the starting value, so a null status returns the unknown label straight
      // away. Switching on a null enum would throw NullPointerException, which is why the null
      // check has to come before the switch.
      String key = "groups.status.unknown";
      if (status == null) {
         return GroupL10N.localize(key);
      }

      // Each GroupStatus named below gets its own key under groups.status, and Unknown resolves to
      // the same key as a null status. The default branch leaves by throwing an Error, so an enum
      // constant without a case never reaches the localize call and never gets the unknown label.
      switch (status) {
         case OK:
            key = "groups.status.ok";
            break;
         case NotConfigured:
            key = "groups.status.notConfigured";
            break;
         case ConfiguringProtection:
            key = "groups.status.protecting";
            break;
         case RemovingProtection:
            key = "groups.status.unprotecting";
            break;
         case RestoringPlaceholders:
            key = "groups.status.repairing";
            break;
         case OperationsInProgress:
            key = "groups.status.opsInProgress";
            break;
         case Testing:
            key = "groups.status.testing";
            break;
         case TestComplete:
            key = "groups.status.testComplete";
            break;
         case CleaningUp:
            key = "groups.status.cleaningUp";
            break;
         case Recovering:
            key = "groups.status.recovering";
            break;
         case PartiallyRecovered:
            key = "groups.status.partiallyRecovered";
            break;
         case Recovered:
            key = "groups.status.recovered";
            break;
         case Reprotecting:
            key = "groups.status.reprotecting";
            break;
         case PartiallyReprotected:
            key = "groups.status.partiallyReprotected";
            break;
         case Loading:
            key = "groups.status.loading";
            break;
         case Ready:
            key = "groups.status.ready";
            break;
         case Unknown:
            key = "groups.status.unknown";
            break;
         default: // If not all statuses are added for the switch, this is an
                  // error!
            throw new Error("Unknown protection group status: " + status.toString());
      }
      // The key chosen by the switch is resolved through the same GroupL10N call that the null
      // path uses.
      return GroupL10N.localize(key);
   }

   /**
    * Get protection group status by its states (for protected, recovery site separately)
    * Checks the combination of group state and peer state and returns the corresponding group status
    * @param state protection group state
    * @param peerState protection group peer state
    * @return the group status by the group and peer states
    */
   public static GroupStatus extractStatusByStates (ProtectionGroup.State state,
         ProtectionGroup.State peerState) {

      // Starts by assuming that state belongs to the protected site. The else branch swaps these
      // two so that the error message always names the protected-site state first, matching the
      // table's axes.
      ProtectionGroup.State protectedSiteState = state;
      ProtectionGroup.State recoverySiteState = peerState;

      GroupStatus result = null;

      // ProtectionGroupUtil alone decides the orientation. When it classes state as a
      // protected-site state, the table is read as [state][peerState], and otherwise as
      // [peerState][state]. For example, if it does not class shadowing that way, a call with
      // (shadowing, active) reads the cell [active][shadowing] and returns Ready, the same as the
      // call (active, shadowing). Both branches call ordinal() on both arguments, so a null state
      // or peerState ends in NullPointerException here if nothing throws earlier.
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         result = sStatesMapObj[state.ordinal()][peerState.ordinal()];
      } else {
         // The arguments are swapped here: peerState selects the protected-site row and state
         // selects the recovery-site column.
         result = sStatesMapObj[peerState.ordinal()][state.ordinal()];
         protectedSiteState = peerState;
         recoverySiteState = state;
      }

      // A null cell means the pair has no row in the static list, either because the orientation
      // picked above does not fit these states or because the combination was never listed. The
      // method throws IllegalArgumentException instead of returning null, so a caller only ever
      // receives a non-null status.
      if (result == null) {
         throw new IllegalArgumentException(String
               .format("No entry found in states map for [%s, %s]! Check if PG direction is calculated correctly, and if new map entry must be added!",
                     protectedSiteState, recoverySiteState));
      }
      return result;
   }
}
