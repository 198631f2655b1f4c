/*
 * Removes storage profile mappings from a site. The input is cast to
 * StorageProfileMappingsSpecData, an SRM server is resolved through TopologyUtil, and that
 * server's inventory mapper is fetched. The protected profile ID of each requested mapping is then
 * handed to StorageProfileMappingsMutator.removeStorageMappings. The returned BooleanDrData(true)
 * is produced only after the server lookup, the mapper lookup and the removal have all completed
 * in that order.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.StorageProfileMappingData;
import com.vmware.dr.client.shared.data.mappings.StorageProfileMappingsSpecData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.sites.configure.mappings.StorageProfileMappingsMutator;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.List;
import java.util.stream.Collectors;

@DrInputType(StorageProfileMappingsSpecData.class)
public class RemoveStorageMappingsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<BooleanDrData> handle(
         DrData input, SrmRequestContext context) {
      StorageProfileMappingsSpecData specData =
            (StorageProfileMappingsSpecData) input;
      SrmServersView view = (SrmServersView) context.view();

      // The second argument is the negation of isLocalServer, the same pattern the other handlers
      // in this package follow when they pass their local flags to TopologyUtil.
      return TopologyUtil.getSrmServer(context, !specData.isLocalServer())
            .thenCompose(server ->
                  InventoryMappingUtil.getInventoryMapper(view, server)
                        .thenCompose(mapper -> {
                           // The mutator is built per request from the resolved server and the
                           // view, so nothing is kept between calls.
                           StorageProfileMappingsMutator mappingsMutator =
                                 new StorageProfileMappingsMutator(server, view);

                           List<StorageProfileMappingData> data =
                                 specData.getMappings();
                           // Only the protected-side profile of each mapping is used to identify
                           // what to remove, and input order is kept: mappings with protected IDs
                           // "a" and "b" give ["a", "b"].
                           List<String> storagePolicies = data.stream()
                                 .map(StorageProfileMappingData::getProtectedProfileId)
                                 .collect(Collectors.toList());
                           // An empty mapping list still reaches the mutator, as a zero-length
                           // array.
                           return mappingsMutator
                                 .removeStorageMappings(mapper,
                                       storagePolicies.toArray(
                                             new String[storagePolicies
                                                   .size()]));
                        }))
            .thenApply(unused -> new BooleanDrData(true));
   }
}
