/*
 * Lists a virtual machine's status within a recovery plan across the test, cleanup, recovery and
 * reprotect stages, plus Unknown.
 */
package com.vmware.srm.client.plans.data;

public enum RecoveryPlanVmRecoveryStatus {
   ReadyToRecover,

   TestInProgress,

   TestError,

   TestWarning,

   TestSucceeded,

   TestIncomplete,

   CleanupInProgress,

   CleanupError,

   CleanupIncomplete,

   RecoveryInProgress,

   RecoveryError,

   RecoveryWarning,

   RecoverySucceeded,

   RecoveryIncomplete,

   ReprotectInProgress,

   ReprotectError,

   ReprotectIncomplete,

   Unknown
}
