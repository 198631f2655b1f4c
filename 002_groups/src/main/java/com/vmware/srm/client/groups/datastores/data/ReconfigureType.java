package com.vmware.srm.client.groups.datastores.data;

/**
 * Describes type of performed reconfigure operation.
 */
public enum ReconfigureType {
   /**
    * Any constant beyond these two makes the datastore handler throw
    * UnsupportedOperationException.
    */
   Add,
   Remove
}
