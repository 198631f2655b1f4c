package com.vmware.dr.client.shared.data.groups;

/**
 * Recovery status of a protection group, derived from the states of both sites.
 */
public enum RecoveryStatus {
   Ready, TestInProgress, TestComplete, Cleanup, RecoveryInProgress, RecoveryComplete,
   PartiallyRecovered, ReprotectInProgress, PartiallyReprotected, Unknown
}
