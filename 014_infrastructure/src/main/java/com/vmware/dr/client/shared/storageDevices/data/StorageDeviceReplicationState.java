package com.vmware.dr.client.shared.storageDevices.data;

import com.vmware.vim.binding.dr.storage.StorageDeviceRole;

/**
 * Replication direction of a storage device seen from the local array, derived from the roles of
 * the device and of its peer.
 */
public enum StorageDeviceReplicationState {
   Outgoing, Incoming, OutgoingStretched, IncomingStretched, Failover, Unknown;

   /**
    * A source replicating to a target is outgoing, a target fed by a source is incoming; a
    * promoted target or a demoted source on either end means a failover happened.
    */
   public static StorageDeviceReplicationState fromRoles(StorageDeviceRole role,
         StorageDeviceRole peerRole, boolean stretched) {
      if (role == StorageDeviceRole.promotedTarget || role == StorageDeviceRole.demotedSource
            || peerRole == StorageDeviceRole.promotedTarget
            || peerRole == StorageDeviceRole.demotedSource) {
         return Failover;
      }
      if (role == StorageDeviceRole.source && peerRole == StorageDeviceRole.target) {
         return stretched ? OutgoingStretched : Outgoing;
      }
      if (role == StorageDeviceRole.target && peerRole == StorageDeviceRole.source) {
         return stretched ? IncomingStretched : Incoming;
      }
      return Unknown;
   }
}
