/*
 * Removes a set of inventory mappings from the local or paired SRM server. It resolves the server,
 * passing true when the spec is not local, then fetches that server's inventory mapper through
 * InventoryMappingUtil. Next it obtains a MappingsMutator for the spec's mapping type from
 * MappingsMutatorFactory and hands it the mapper and the mappings to remove. The returned promise
 * resolves with the mutator's BooleanDrData.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingsSpecData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.sites.configure.mappings.MappingsMutator;
import com.vmware.srm.client.sites.configure.mappings.MappingsMutatorFactory;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * The handler is bound to InventoryMappingsSpecData, and handle casts its input to that type, and
 * the context view to SrmServersView, without checking either.
 */
@DrInputType(InventoryMappingsSpecData.class)
public class RemoveMappingsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<BooleanDrData> handle(DrData input, SrmRequestContext context) {
      InventoryMappingsSpecData specData = (InventoryMappingsSpecData) input;
      SrmServersView view = (SrmServersView) context.view();

      return TopologyUtil.getSrmServer(context, !specData.isLocalServer())
            .thenCompose(server -> InventoryMappingUtil.getInventoryMapper(view, server)
                  .thenCompose(mapper -> {
                     // The mutator is chosen from the server, the view and the mapping type, and
                     // it carries out the type-specific removal.
                     MappingsMutator mappingsMutator = MappingsMutatorFactory
                           .getMappingsMutator(server, view, specData.getMappingsType());
                     return mappingsMutator.remove(mapper, specData.getMappings());
                  }));
   }
}
