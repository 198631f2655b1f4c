/*
 * Lists the states a recovery plan can be reported in, from ready and test stages through cleanup,
 * recovery and reprotect, plus unknown and sync conflict.
 */
package com.vmware.srm.client.plans.data;

public enum PlanStatus {
    ReadyState,
    NoProtectionGroups,
    DirectionError,
    Deleting,
    WaitingForUserInput,
    CancelInProgress,
    TestInProgress,
    ProtectionGroupsInUse,
    TestComplete,
    TestInterrupted,
    CleanupInProgress,
    CleanupIncomplete,
    CleanupInterrupted,
    RecoveryInProgress,
    RecoveryComplete,
    RecoveryStarted,
    PartialRecovery,
    RecoverySplitBrain,
    DisasterRecoveryComplete,
    IncompleteRecovery,
    RecoveryInterrupted,
    ReprotectInProgress,
    IncompleteReprotect,
    PartialReprotect,
    ReprotectInterrupted,
    UnknownState,
    SyncConflict
}
