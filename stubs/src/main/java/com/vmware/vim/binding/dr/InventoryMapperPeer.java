/* Stand-in for the vmodl bindings: the inventory mapper of the paired site, as seen from the local one (placeholder mappings). */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface InventoryMapperPeer extends InventoryMapperBase {

   PlaceholderFolderMapping[] getPlaceholderFolderMappings();

   PlaceholderResourcePoolMapping[] getPlaceholderResourcePoolMappings();

   PlaceholderNetworkMapping[] getPlaceholderNetworkMappings();

   PlaceholderStorageProfileMapping[] getPlaceholderStorageProfileMappings();

   void completePlaceholderFolderMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject,
         Future<Void> result);

   void completePlaceholderResourcePoolMapping(ManagedObjectReference primaryObject,
         ManagedObjectReference secondaryObject, Future<Void> result);

   void completePlaceholderNetworkMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject,
         Future<Void> result);

   void completePlaceholderStorageProfileMapping(String primaryProfileId, StorageProfile secondaryObject,
         Future<Void> result);
}
