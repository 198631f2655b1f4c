/*
 * Derives a protection group's recovery status from the pair of states reported for the group and
 * its peer. A static initializer copies a literal table of (protected site state, recovery site
 * state, status) rows into a two-dimensional array indexed by the ordinals of the two states, so
 * each lookup is two array indexings. extractRecoveryStatusByStates asks ProtectionGroupUtil which
 * argument is the protected side, indexes the array in that order, and falls back to
 * RecoveryStatus.Unknown with a warning when either state is null or the pair has no row. The
 * array is filled once when the class loads and only read after that.
 */
package com.vmware.srm.client.groups.util;

import com.vmware.dr.client.shared.data.groups.RecoveryStatus;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.ProtectionGroup.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for getting group's recovery status from state pairs.
 */
public class GroupStatePairsUtil {
   /**
    * Used only to warn about state pairs that have no status in the table.
    */
   private static Logger _logger = LoggerFactory.getLogger(GroupStatePairsUtil.class);

   /**
    * One row and one column per ProtectionGroup.State constant, so any pair of ordinals is in
    * range. Cells with no table row stay null, and the lookup turns null into Unknown. The size
    * comes from values().length, so a new State constant widens the array without code changes but
    * starts with no statuses.
    */
   private static RecoveryStatus[][] sRecoveryStatusesMap =
      new RecoveryStatus[ProtectionGroup.State.values().length][ProtectionGroup.State.values().length];

   static {
      // Each row must be exactly {State, State, RecoveryStatus} in that order, because the loop
      // below casts positions 0, 1 and 2; a row of the wrong types fails with ClassCastException
      // while the class initializes. Several pairs are listed in both orders, such as shadowing
      // with reprotectedSource and reprotectedSource with shadowing, so the lookup finds them
      // whichever state it treats as protected. If two rows name the same pair, the later row
      // wins.
      Object[][] states = {
         // PROTECTED SITE                      RECOVERY SITE                           Recovery status

         {State.active,                      State.shadowing,                        RecoveryStatus.Ready},

         {State.active,                      State.recovering,                       RecoveryStatus.RecoveryInProgress},
         {State.active,                      State.partiallyRecovered,               RecoveryStatus.PartiallyRecovered},
         {State.active,                      State.recovered,                        RecoveryStatus.RecoveryComplete},

         {State.active,                      State.startingTest,                     RecoveryStatus.TestInProgress},
         {State.active,                      State.testing,                          RecoveryStatus.TestComplete},
         {State.active,                      State.finishingTest,                    RecoveryStatus.Cleanup},

         {State.active,                      State.reprotectedDest,                  RecoveryStatus.ReprotectInProgress},


         {State.deactivating,                State.shadowing,                        RecoveryStatus.RecoveryInProgress},

         {State.deactivating,                State.recovering,                       RecoveryStatus.RecoveryInProgress},
         {State.deactivating,                State.partiallyRecovered,               RecoveryStatus.RecoveryInProgress},
         {State.deactivating,                State.recovered,                        RecoveryStatus.RecoveryInProgress},

         {State.deactivating,                State.startingTest,                     RecoveryStatus.TestInProgress},
         {State.deactivating,                State.testing,                          RecoveryStatus.TestComplete},
         {State.deactivating,                State.finishingTest,                    RecoveryStatus.Cleanup},

         {State.partiallyDeactivated,        State.shadowing,                        RecoveryStatus.PartiallyRecovered},

         {State.partiallyDeactivated,        State.recovering,                       RecoveryStatus.RecoveryInProgress},
         {State.partiallyDeactivated,        State.partiallyRecovered,               RecoveryStatus.PartiallyRecovered},
         {State.partiallyDeactivated,        State.recovered,                        RecoveryStatus.PartiallyRecovered},

         {State.partiallyDeactivated,        State.startingTest,                     RecoveryStatus.TestInProgress},
         {State.partiallyDeactivated,        State.testing,                          RecoveryStatus.TestComplete},
         {State.partiallyDeactivated,        State.finishingTest,                    RecoveryStatus.Cleanup},

         {State.deactivated,                 State.shadowing,                        RecoveryStatus.PartiallyRecovered},

         {State.deactivated,                 State.recovering,                       RecoveryStatus.RecoveryInProgress},
         {State.deactivated,                 State.partiallyRecovered,               RecoveryStatus.PartiallyRecovered},
         {State.deactivated,                 State.recovered,                        RecoveryStatus.RecoveryComplete},

         {State.deactivated,                 State.startingTest,                     RecoveryStatus.TestInProgress},
         {State.deactivated,                 State.testing,                          RecoveryStatus.TestComplete},
         {State.deactivated,                 State.finishingTest,                    RecoveryStatus.Cleanup},

         {State.deactivated,                 State.reversingReplication,             RecoveryStatus.ReprotectInProgress},
         {State.deactivated,                 State.partiallyReversedReplication,     RecoveryStatus.PartiallyReprotected},

         {State.reprotectBegun,              State.recovered,                        RecoveryStatus.ReprotectInProgress},

         {State.reprotectBegun,              State.reversingReplication,             RecoveryStatus.ReprotectInProgress},
         {State.reprotectBegun,              State.partiallyReversedReplication,     RecoveryStatus.PartiallyReprotected},

         {State.reversedReplication,         State.reprotectedDest,                  RecoveryStatus.ReprotectInProgress},

         {State.reprotectedSource,           State.reprotectedDest,                  RecoveryStatus.ReprotectInProgress},
         {State.reprotectedSource,           State.shadowing,                        RecoveryStatus.Ready},

         {State.shadowing,                   State.reprotectedSource,                RecoveryStatus.Ready},

         {State.reprotectedSource,           State.recovering,                       RecoveryStatus.RecoveryInProgress},
         {State.recovering,                  State.reprotectedSource,                RecoveryStatus.RecoveryInProgress},

         {State.reprotectedSource,           State.partiallyRecovered,               RecoveryStatus.PartiallyRecovered},
         {State.partiallyRecovered,          State.reprotectedSource,                RecoveryStatus.PartiallyRecovered},

         {State.reprotectedSource,           State.recovered,                        RecoveryStatus.RecoveryComplete},
         {State.recovered,                   State.reprotectedSource,                RecoveryStatus.RecoveryComplete},

         {State.reprotectedSource,           State.startingTest,                     RecoveryStatus.TestInProgress},
         {State.startingTest,                State.reprotectedSource,                RecoveryStatus.TestInProgress},

         {State.reprotectedSource,           State.testing,                          RecoveryStatus.TestComplete},
         {State.testing,                     State.reprotectedSource,                RecoveryStatus.TestComplete},

         {State.reprotectedSource,           State.finishingTest,                    RecoveryStatus.Cleanup},
         {State.finishingTest,               State.reprotectedSource,                RecoveryStatus.Cleanup},

         {State.reprotectBegun,              State.reversedReplication,              RecoveryStatus.ReprotectInProgress},
         {State.reversedReplication,         State.reprotectBegun,                   RecoveryStatus.ReprotectInProgress},

         {State.reprotectBegun,              State.reprotectedSource,                RecoveryStatus.ReprotectInProgress},
         {State.reprotectedSource,           State.reprotectBegun,                   RecoveryStatus.ReprotectInProgress},

         {State.deactivated,                 State.reversedReplication,              RecoveryStatus.ReprotectInProgress},
         {State.reversedReplication,         State.deactivated,                      RecoveryStatus.ReprotectInProgress}
      };

      // For example, the row active, recovered, RecoveryComplete fills the cell at row
      // active.ordinal() and column recovered.ordinal().
      for (Object[] entry : states) {
         sRecoveryStatusesMap[((State) entry[0]).ordinal()][((State) entry[1]).ordinal()] = (RecoveryStatus) entry[2];
      }
   }

   /**
    * Extracts group's recovery status from group's state pairs using a map.
    * In case the map doesn't contain corresponding entry,
    * the method returns RecoveryStatus.Unknown.
    *
    * @param state state of the group
    * @param peerState state of the peer group
    *
    */
   public static RecoveryStatus extractRecoveryStatusByStates(final State state, final State peerState) {
      // Stays null when either argument is null, which sends those calls into the Unknown branch
      // below.
      RecoveryStatus result = null;
      // These two locals serve only the warning. They start in argument order and are swapped
      // along with the lookup, so the log shows the pair the way the array indexes it.
      State protectedSiteState = state;
      State recoverySiteState = peerState;

      // The map is indexed by protected site state first and recovery site state second.
      // If state is not a protected site state, the states are swapped for the lookup.
      if (state != null && peerState != null) {
         // The protected side is decided from state alone; peerState is not checked. For example,
         // if this check holds for active and the peer is recovered, the lookup reads the
         // active/recovered cell and yields RecoveryComplete.
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            result = sRecoveryStatusesMap[state.ordinal()][peerState.ordinal()];
         } else {
            // For example, state recovered with peer active, when recovered fails the
            // protected-site check, reads cell [active][recovered] and likewise yields
            // RecoveryComplete.
            result = sRecoveryStatusesMap[peerState.ordinal()][state.ordinal()];

            // Swap states for the log.
            protectedSiteState = peerState;
            recoverySiteState = state;
         }
      }

      // Covers both null inputs and pairs with no table row; with a null argument the log shows
      // the states in argument order because no swap took place.
      if (result == null) {
         result = RecoveryStatus.Unknown;
         _logger.warn("No entry found in state pairs map for [{}, {}]! Check if PG direction is calculated correctly, and if new map entry must be added!",
               protectedSiteState, recoverySiteState);
      }

      // Never null here: each path either finds a table value or sets Unknown.
      return result;
   }
}
