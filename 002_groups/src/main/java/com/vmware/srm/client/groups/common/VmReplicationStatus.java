/*
 * Replication states reported for a VM, some pairing a sync, inactive, error or full-sync state
 * with an RPO violation.
 */
package com.vmware.srm.client.groups.common;

public enum VmReplicationStatus {
   FullSync,
   Sync,
   InitialFullSync,
   Paused,
   RpoViolation,
   Moving,
   OK,
   ErrorOccurred,
   Configuring,
   NotActive,
   Unknown,
   SyncRpoViolation,
   NotActiveRpoViolation,
   ErrorRpoViolation,
   Recovered,
   Recovering,
   FullSyncRpoViolation,
}
