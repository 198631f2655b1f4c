/*
 * Sync state of a virtual machine in a plan: Ok, SyncConflict or Unknown.
 */
package com.vmware.srm.client.plans.data;

public enum RecoveryPlanVmSyncStatus {
   Ok,

   SyncConflict,

   Unknown
}
