package com.vmware.dr.client.shared.data.mappings;

/**
 * Kinds of inventory mappings.
 */
public enum InventoryMappingType {
   Folder, Network, ResourcePool, StorageProfile, TestNetwork
}
