package com.vmware.dr.client.shared.data;

/**
 * Kinds of placement locations of a VM.
 */
public enum VcLocationType {
   host, folder, network, resourcePool
}
