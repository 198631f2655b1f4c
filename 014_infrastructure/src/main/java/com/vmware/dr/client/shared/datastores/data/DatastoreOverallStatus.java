package com.vmware.dr.client.shared.datastores.data;

/**
 * Overall status of a datastore, named as the managed entity status values.
 */
public enum DatastoreOverallStatus {
   gray, green, yellow, red
}
