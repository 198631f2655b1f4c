/*
 * Maps each inventory mapping kind to the MappingsMutator subclass that handles it, building a new
 * instance on every call.
 */
package com.vmware.srm.client.sites.configure.mappings;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

public class MappingsMutatorFactory {

   public static MappingsMutator getMappingsMutator(SrmServer server, SrmServersView view, InventoryMappingType mappingType) {
      // A null mapping type throws NullPointerException from the switch itself.
      switch (mappingType) {
         case Folder:
            return new FolderMappingsMutator(server, view);
         case Network:
            return new NetworkMappingsMutator(server, view);
         case ResourcePool:
            return new ResourceMappingsMutator(server, view);
         case TestNetwork:
            return new TestNetworkMappingsMutator(server, view);
         case StorageProfile:
            return new StorageProfileMappingsMutator(server, view);
         // A kind with no case here ends in UnsupportedOperationException, so a new
         // InventoryMappingType value needs its own case to be usable.
         default:
            throw new UnsupportedOperationException();
      }
   }
}
