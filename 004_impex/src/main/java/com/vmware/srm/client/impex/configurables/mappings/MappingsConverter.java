/*
 * Builds the property collector query that reads a site's inventory mapper, and assembles the
 * fetched mapping arrays into an IeMappings. getFilterSpec requests the five mapping properties of
 * the DrInventoryMapper reached from the remote site through its inventoryMapper property.
 * getInventoryMapper picks the reference of a given type from the query result. fromVmodl converts
 * the raw folder, resource pool and test network arrays and stores the network and storage profile
 * arrays the caller has already converted.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

public class MappingsConverter implements ConfigurableConverter {

   public static PropertyCollector.FilterSpec getFilterSpec(ManagedObjectReference remoteSite) {
      // This type name must match the object reached by the inventoryMapper traversal below, or
      // these properties are not collected.
      PropertyCollector.PropertySpec localMappingsSpec = PCUtil.createPropertySpec(
            "DrInventoryMapper",
            new String[] {
                  "folderMappings",
                  "networkMappings",
                  "resourcePoolMappings",
                  "testNetworkMappings",
                  "storageProfileMappings" });

      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(remoteSite);
      specBuilder.traverseTo("inventoryMapper");

      return new PropertyCollector.FilterSpec(
            new PropertyCollector.PropertySpec[] {
                  localMappingsSpec },
            new PropertyCollector.ObjectSpec[] {
                  specBuilder.build() },
            true);
   }

   /**
    * Folders, resources and test networks are converted here, and the folder and test network
    * converters turn null input into empty arrays. Networks and storage profiles are stored
    * exactly as passed, so they may be null.
    */
   public static IeMappings fromVmodl(
         InventoryMapperBase.FolderMapping[] folders,
         InventoryMapperBase.ResourcePoolMapping[] resources,
         InventoryMapperBase.TestNetworkMapping[] testNetworks,
         boolean local,
         IeNetworkMapping[] convertedNetworks,
         IeStorageProfileMapping[] convertedStorageProfiles) {
      IeMappings mappings = new IeMappings();
      mappings.setNetworks(convertedNetworks);
      mappings.setFolders(FolderMappingsConverter.fromVmodl(folders));
      mappings.setResources(ResourcePoolMappingsConverter.fromVmodl(resources));
      mappings.setStorageProfiles(convertedStorageProfiles);
      mappings.setTestNetworks(InventoryTestNetworkMappingConverter.fromVmodl(testNetworks));
      mappings.setLocal(local);
      return mappings;
   }

   /**
    * Returns the first reference whose type equals the requested type, and throws
    * IllegalStateException when the result holds none of that type.
    */
   public static ManagedObjectReference getInventoryMapper(PcResult pcResult, String type) {
      return pcResult.getMoRefs().stream()
            .filter(moRef -> type.equals(moRef.getType()))
            .findFirst()
            .orElseThrow(IllegalStateException::new);
   }

}
