/*
 * Turns vCenter managed object references into IDs made of a site prefix, a type prefix and the
 * object value, where the site prefix depends on which of the two paired vCenter guids the
 * reference comes from. buildId maps the reference type to a type prefix, and getPrefix picks l_
 * or r_ or rejects a guid outside the pair.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates consistent IDs
 *
 * During export we need to produce IDs which will be consistent across different environments. If
 * the data is exported from two environments with the same inventory and configuration, the
 * resulting IDs should match.
 */
public class IdBuilder {
   private static final Logger LOGGER = LoggerFactory.getLogger(IdBuilder.class);

   /**
    * Compared with moRef server guids in getPrefix; if both guids are equal, every match resolves
    * to the local prefix because local is checked first.
    */
   private final String _localGuid;
   private final String _remoteGuid;

   IdBuilder(String localGuid, String remoteGuid) {
      _localGuid = localGuid;
      _remoteGuid = remoteGuid;
   }

   public String buildRootFolderId(String guid) {
      return getPrefix(guid) + Constants.FOLDER_ID + Constants.VC_ROOT_FOLDER;
   }

   /**
    * For example a VirtualMachine reference with value vm-42 from the local vCenter gives
    * l_vm_vm-42, and the same reference from the remote vCenter gives r_vm_vm-42. Unknown types
    * throw before any prefix is looked up.
    */
   public String buildId(ManagedObjectReference moRef) {
      String type;
      switch (moRef.getType()) {
         case "Datacenter":
            type = Constants.DC_ID;
            break;

         case "Folder":
         case "vmFolder":
         case "hostFolder":
            type = Constants.FOLDER_ID;
            break;

         case "HostSystem":
            type = Constants.HOST_ID;
            break;
         case "ClusterComputeResource":
         case "ComputeResource":
            type = Constants.COMPUTE_RESOURCE_ID;
            break;
         case "ResourcePool":
         case "VirtualApp":
            type = Constants.RESOURCE_ID;
            break;
         case "VirtualMachine":
            type = Constants.VM_ID;
            break;
         case "Datastore":
         case "datastore":
            type = Constants.DATASTORE_ID;
            break;
         case "OpaqueNetwork":
         case "DistributedVirtualPortgroup":
         case "network":
         case "Network":
            type = Constants.NETWORK_ID;
            break;
         case "DrReplicationVmProtectionGroup":
         case "DrReplicationStorageProfileProtectionGroup":
            type = Constants.PG_ID;
            break;
         default:
            throw new IllegalArgumentException(String.format("Unmatched moref type: %s.", moRef));
      }

      // Protection group IDs carry no site prefix
      if (type.equals(Constants.PG_ID)) {
         return type + moRef.getValue();
      }

      // Only getPrefix can throw here; when the guid belongs to neither site, optional inventory
      // types yield null, so callers must handle a null ID, while datacenters and virtual machines
      // rethrow.
      try {
         return getPrefix(moRef.getServerGuid()) + type + moRef.getValue();
      } catch (IllegalArgumentException e) {
         LOGGER.warn("Unable to build ID for moRef: '{}', reason: '{}'.", moRef, e.getMessage());
         switch (type) {
            // Treat these inventory items as optional
            case Constants.COMPUTE_RESOURCE_ID:
            case Constants.HOST_ID:
            case Constants.FOLDER_ID:
            case Constants.NETWORK_ID:
            case Constants.DATASTORE_ID:
            case Constants.RESOURCE_ID:
               return null;
            default:
               throw e;
         }
      }
   }

   private String getPrefix(String guid) {
      // A null guid throws NullPointerException here rather than IllegalArgumentException, so
      // buildId does not turn it into null.
      if (guid.equals(_localGuid)) {
         return Constants.LOCAL_PREFIX;
      }
      if (guid.equals(_remoteGuid)) {
         return Constants.REMOTE_PREFIX;
      }

      throw new IllegalArgumentException(
            String.format("Guid '%s' not from the pair.", guid));
   }
}
