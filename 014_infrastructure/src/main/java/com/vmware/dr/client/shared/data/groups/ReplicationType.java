package com.vmware.dr.client.shared.data.groups;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Replication technology of a protection group.
 */
public enum ReplicationType implements DrData {
   Abr, Hbr, Sp, Vvol, Unknown
}
