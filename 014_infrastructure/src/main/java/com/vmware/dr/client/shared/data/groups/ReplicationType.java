package com.vmware.dr.client.shared.data.groups;

/**
 * Replication technology of a protection group.
 */
public enum ReplicationType {
   Abr, Hbr, Sp, Vvol, Unknown
}
