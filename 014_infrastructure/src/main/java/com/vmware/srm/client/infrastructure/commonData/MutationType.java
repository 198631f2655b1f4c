package com.vmware.srm.client.infrastructure.commonData;

/** Kind of a change requested by the UI. */
public enum MutationType {
   Add,
   Modify,
   Delete
}
