/*
 * Turns group enum values and an RDM name pattern into display text by mapping each value to a
 * fixed key and resolving that key through L10NHelper against one bundle and this class's loader.
 * Both enum methods follow the same path: null gives the unknown text, each listed constant picks
 * its key in a switch, and a constant with no case throws IllegalArgumentException instead of
 * returning text. All members are static and share only the constant bundle name and loader.
 */
package com.vmware.srm.client.groups.util;

import com.vmware.dr.client.shared.data.groups.RecoveryStatus;
import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.utilities.L10NHelper;

/**
 * Utility class for Group specific l10n messages.
 */
public class GroupL10N {

   /**
    * Every key below is looked up in this bundle.
    */
   private static final String BUNDLE = "group-service";

   private static final ClassLoader LOADER = GroupL10N.class.getClassLoader();

   private static final String RECOVERY_STATUS_UNKNOWN_KEY =
         "groups.recoveryStatus.unknown";

   private static final String RECOVERY_STATUS_CLEANUP_KEY =
         "groups.recoveryStatus.cleanup";

   private static final String RECOVERY_STATUS_PARTIALLY_RECOVERED_KEY =
         "groups.recoveryStatus.partiallyRecovered";

   private static final String RECOVERY_STATUS_READY_KEY =
         "groups.recoveryStatus.ready";

   private static final String RECOVERY_STATUS_RECOVERY_COMPLETE_KEY =
         "groups.recoveryStatus.recoveryComplete";

   private static final String RECOVERY_STATUS_RECOVERY_IN_PROGRESS_KEY =
         "groups.recoveryStatus.recoveryInProgress";

   private static final String RECOVERY_STATUS_REPROTECT_IN_PROGRESS_KEY =
         "groups.recoveryStatus.reprotectInProgress";

   private static final String RECOVERY_STATUS_PARTIALLY_REPROTECTED_KEY =
         "groups.recoveryStatus.partiallyReprotected";

   private static final String RECOVERY_STATUS_TEST_COMPLETE_KEY =
         "groups.recoveryStatus.testComplete";

   private static final String RECOVERY_STATUS_TEST_IN_PROGRESS_KEY =
         "groups.recoveryStatus.testInProgress";

   private static final String REPLICATION_ABR_KEY = "groups.replicationType.abr";

   private static final String REPLICATION_HBR_KEY = "groups.replicationType.hbr";

   private static final String REPLICATION_SP_KEY = "groups.replicationType.sp";

   private static final String REPLICATION_VVOL_KEY = "groups.replicationType.vvol";

   private static final String REPLICATION_UNKNOWN_KEY = "groups.replicationType.unknown";

   /**
    * Key of a pattern that getRdmName fills with the VM name and the device label, in that order.
    */
   private static final String RDM_NAME = "rdmNameFormat";

   /**
    * Every lookup here passes through this method, which hands BUNDLE, LOADER, the key and the
    * params to L10NHelper unchanged; outside callers can use it for any key in the group bundle.
    */
   public static String localize(final String key, final Object... params) {
      return L10NHelper.localize(BUNDLE, LOADER, key, params);
   }

   public static String getLocalizedReplicationType(final ReplicationType replicationType) {
      // Null is turned into the unknown text instead of being rejected, so a missing type never
      // throws.
      if (replicationType == null) {
         return localize(REPLICATION_UNKNOWN_KEY);
      }

      String localizationKey = null;
      switch (replicationType) {
         case Abr:
            localizationKey = REPLICATION_ABR_KEY;
            break;
         case Hbr:
            localizationKey = REPLICATION_HBR_KEY;
            break;
         case Sp:
            localizationKey = REPLICATION_SP_KEY;
            break;
         case Vvol:
            localizationKey = REPLICATION_VVOL_KEY;
            break;
         // Reached by any ReplicationType constant with no case above; a constant added to the
         // enum throws here until it gets a key and a case.
         default:
            throw new IllegalArgumentException(
                  "Unknown protection group replication type: " + replicationType.toString());
      }

      return localize(localizationKey);
   }

   public static String getLocalizedRecoveryStatus(final RecoveryStatus status) {
      // return unknown in case of null input
      if (status == null) {
         return localize(RECOVERY_STATUS_UNKNOWN_KEY);
      }
      String localizationKey = null;
      switch (status) {
         case Cleanup:
            localizationKey = RECOVERY_STATUS_CLEANUP_KEY;
            break;
         case PartiallyRecovered:
            localizationKey = RECOVERY_STATUS_PARTIALLY_RECOVERED_KEY;
            break;
         case PartiallyReprotected:
            localizationKey = RECOVERY_STATUS_PARTIALLY_REPROTECTED_KEY;
            break;
         case Ready:
            localizationKey = RECOVERY_STATUS_READY_KEY;
            break;
         case RecoveryComplete:
            localizationKey = RECOVERY_STATUS_RECOVERY_COMPLETE_KEY;
            break;
         case RecoveryInProgress:
            localizationKey = RECOVERY_STATUS_RECOVERY_IN_PROGRESS_KEY;
            break;
         case ReprotectInProgress:
            localizationKey = RECOVERY_STATUS_REPROTECT_IN_PROGRESS_KEY;
            break;
         case TestComplete:
            localizationKey = RECOVERY_STATUS_TEST_COMPLETE_KEY;
            break;
         case TestInProgress:
            localizationKey = RECOVERY_STATUS_TEST_IN_PROGRESS_KEY;
            break;
         // Together with the null guard above, this makes null and RecoveryStatus.Unknown yield
         // the same text.
         case Unknown:
            localizationKey = RECOVERY_STATUS_UNKNOWN_KEY;
            break;
         // Only a RecoveryStatus constant with no case reaches this, so a new status needs its own
         // key and case.
         default:
            throw new IllegalArgumentException(
                  "Unknown protection group recovery status: " + status.toString());
      }

      return localize(localizationKey);
   }

   /**
    * The layout of the result comes entirely from the bundle text; this method only supplies the
    * two values.
    */
   public static String getRdmName(final String vmName, final String deviceLabel) {
      return localize(RDM_NAME, vmName, deviceLabel);
   }
}
