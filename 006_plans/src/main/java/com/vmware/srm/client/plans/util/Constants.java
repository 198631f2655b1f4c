/*
 * Holds string constants for the plans client: most are keys into localized message bundles,
 * grouped by plan status, VM recovery status, priority group and final power state, plus
 * recovery-setting keys and a few fixed identifiers. A bundle lookup matches the string values,
 * not the field names. Renaming a field is harmless, but changing a value needs a matching bundle
 * entry. RecoverySettingsLocalizationUtil passes many of these keys through PlanL10N, which
 * resolves them in the plan-service bundle.
 */
package com.vmware.srm.client.plans.util;

/**
 * Helpful constants.
 */
public class Constants {
   //localization keys
   public static final String STATUS_READY_STATE_KEY = "statusReadyState";
   public static final String STATUS_NO_PROTECTION_GROUPS_KEY = "statusNoProtectionGroups";
   public static final String STATUS_DIRECTION_ERROR_KEY = "statusDirectionError";
   public static final String STATUS_DELETING_KEY = "statusDeleting";
   public static final String STATUS_WAITING_FOR_USER_INPUT_KEY = "statusWaitingForUserInput";

   public static final String STATUS_CANCEL_IN_PROGRESS_KEY = "statusCancelInProgress";
   /**
    * Also used by RecoverySettingsLocalizationUtil as the label for the per-VM TestInProgress
    * status, so this text appears both for plans and for individual VMs.
    */
   public static final String STATUS_TEST_IN_PROGRESS_KEY = "statusTestInProgress";
   public static final String STATUS_PROTECTION_GROUPS_IN_USE_KEY = "statusProtectionGroupsInUse";
   public static final String STATUS_TEST_COMPLETE_KEY = "statusTestComplete";
   public static final String STATUS_TEST_INTERRUPTED_KEY = "statusTestInterrupted";

   /**
    * Reused for the per-VM CleanupInProgress status, and the next key is reused for
    * CleanupIncomplete, so editing their text changes both views.
    */
   public static final String STATUS_CLEANUP_IN_PROGRESS_KEY = "statusCleanupInProgress";
   public static final String STATUS_CLEANUP_INCOMPLETE_KEY = "statusCleanupIncomplete";
   public static final String STATUS_CLEANUP_INTERRUPTED_KEY = "statusCleanupInterrupted";

   /**
    * Reused as the per-VM RecoveryInProgress label, while the per-VM success, warning, error and
    * incomplete outcomes use the separate keys further down.
    */
   public static final String STATUS_RECOVERY_IN_PROGRESS_KEY = "statusRecoveryInProgress";
   public static final String STATUS_RECOVERY_COMPLETE_KEY = "statusRecoveryComplete";
   public static final String STATUS_RECOVERY_STARTED_KEY = "statusRecoveryStarted";
   public static final String STATUS_PARTIAL_RECOVERY_KEY = "statusPartialRecovery";
   public static final String STATUS_RECOVERY_SPLIT_BRAIN_KEY = "statusRecoverySplitBrain";
   public static final String STATUS_DISASTER_RECOVERY_COMPLETE_KEY = "statusDisasterRecoveryComplete";
   public static final String STATUS_INCOMPLETE_RECOVERY_KEY = "statusIncompleteRecovery";
   public static final String STATUS_RECOVERY_INTERRUPTED_KEY = "statusRecoveryInterrupted";

   /**
    * Reused as the per-VM ReprotectInProgress label.
    */
   public static final String STATUS_REPROTECT_IN_PROGRESS_KEY = "statusReprotectInProgress";
   public static final String STATUS_INCOMPLETE_REPROTECT_KEY = "statusIncompleteReprotect";
   public static final String STATUS_PARTIAL_REPROTECT_KEY = "statusPartialReprotect";
   public static final String STATUS_REPROTECT_INTERRUPTED_KEY = "statusReprotectInterrupted";
   public static final String STATUS_UNKNOWN_STATE_KEY = "statusUnknownState";
   public static final String STATUS_SYNC_CONFLICT_KEY = "statusSyncConflict";
   /**
    * Fallback text for a VM recovery status that is null or Unknown; getLocalizedRecoveryStatus
    * resolves it on every call, so the bundle must always contain it.
    */
   public static final String STATUS_UNKNOWN_KEY = "statusUnknown";

   public static final String RECOVERY_SETTINGS_POWER_ON_TIMEOUT = "recovery.powerOnTimeout";
   public static final String RECOVERY_SETTINGS_POWER_ON_DELAY = "recovery.powerOnDelay";
   public static final String RECOVERY_SETTINGS_POWER_OFF_TIMEOUT = "recovery.powerOffTimeout";







   /* Sync status */
   public static final String STATUS_OK_SYNC_KEY = "okSyncStatus";
   public static final String STATUS_CONFLICT_SYNC_KEY = "conflictSyncStatus";


   /* Recovery Status */
   public static final String STATUS_READY_RECOVERY_KEY = "readyRecoveryStatus";
   /**
    * The field names read TEST_SUCCESS and so on, but each value ends in RecoveryStatus, and that
    * value is what the bundle must define.
    */
   public static final String STATUS_TEST_SUCCESS_KEY = "testSuccessRecoveryStatus";
   public static final String STATUS_TEST_WARNING_KEY = "testWarningRecoveryStatus";
   public static final String STATUS_TEST_ERROR_KEY = "testErrorRecoveryStatus";
   public static final String STATUS_TEST_INCOMPLETE_KEY = "testIncompleteRecoveryStatus";
   public static final String STATUS_CLEANUP_ERROR_KEY = "cleanupErrorRecoveryStatus";

   public static final String STATUS_RECOVERY_SUCCESS_KEY = "recoverySuccessRecoveryStatus";
   public static final String STATUS_RECOVERY_WARNING_KEY = "recoveryWarningRecoveryStatus";
   public static final String STATUS_RECOVERY_ERROR_KEY = "recoveryErrorRecoveryStatus";
   public static final String STATUS_RECOVERY_INCOMPLETE_KEY = "recoveryIncompleteRecoveryStatus";

   public static final String STATUS_REPROTECT_ERROR_KEY = "reprotectErrorRecoveryStatus";
   public static final String STATUS_REPROTECT_INCOMPLETE_KEY = "reprotectIncompleteRecoveryStatus";

   /* Priority Group localization keys */
   public static final String PRIORITY_GROUP_P1 = "priorityGroup.priority1";
   public static final String PRIORITY_GROUP_P2 = "priorityGroup.priority2";
   public static final String PRIORITY_GROUP_P3 = "priorityGroup.priority3";
   public static final String PRIORITY_GROUP_P4 = "priorityGroup.priority4";
   public static final String PRIORITY_GROUP_P5 = "priorityGroup.priority5";
   /**
    * Returned by getLocalizedPriorityGroup for a null priority or any value outside p1 to p5.
    */
   public static final String PRIORITY_GROUP_UNKNOWN = "priorityGroup.unknown";
   public static final String POWER_STATE_ON = "finalPowerState.poweredOnState";
   public static final String POWER_STATE_OFF = "finalPowerState.poweredOffState";
   /**
    * Returned for a null power state or any state other than powered on or powered off.
    */
   public static final String POWER_STATE_UNKNOWN = "finalPowerState.unknown";
   public static final String VM_VMOTION_ENABLED = "vm.vMotion.enabled";
   public static final String VM_VMOTION_DISABLED = "vm.vMotion.disabled";

   public static final String SRM_MANAGED_VALUE = "com.vmware.vcDr";
   public static final String VM_IDENTITY_TYPE_ = "DrVmIdentity";

   /**
    * This is the name of the standard Java system property, not the separator itself; pass it to
    * System.getProperty to get the platform line ending.
    */
   public static final String LINE_SEPARATOR = "line.separator";

}
