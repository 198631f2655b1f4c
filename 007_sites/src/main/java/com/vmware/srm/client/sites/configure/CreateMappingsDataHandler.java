/*
 * Creates inventory mappings of one type on the local or paired SRM server described by an
 * InventoryMappingsSpecData. handle resolves the server for the requested side and asks
 * MappingsMutatorFactory for the mutator that fits the server, view and mapping type. It returns
 * that mutator's create promise, which resolves to a BooleanDrData.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingsSpecData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.sites.configure.mappings.MappingsMutator;
import com.vmware.srm.client.sites.configure.mappings.MappingsMutatorFactory;
import com.vmware.srm.client.sites.summary.SrmServerDataHandler;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles request to create mappings
 */
@DrInputType(InventoryMappingsSpecData.class)
public class CreateMappingsDataHandler extends SrmServerDataHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(CreateMappingsDataHandler.class);

   @Override
   public Promise<BooleanDrData> handle(DrData input, SrmRequestContext context) {

      InventoryMappingsSpecData specData = (InventoryMappingsSpecData) input;
      SrmServersView view = (SrmServersView) context.view();

      // The negated isLocalServer flag selects the side, the same way the folder mappings handler
      // passes !isLocal.
      return TopologyUtil.getSrmServer(context, !specData.isLocalServer())
            .thenCompose(server -> {
               LOGGER.trace("Get mappings of type \"{}\" for server with guid: [{}]. ",
                            specData.getMappingsType(), server.guid());

               MappingsMutator mappingsCreator = MappingsMutatorFactory
                     .getMappingsMutator(server, view, specData.getMappingsType());

               // Both the keep-existing-mappings choice and the placeholder choice come straight
               // from the spec, so the caller decides whether current mappings are kept and which
               // kind of mappings is written.
               return mappingsCreator.create(specData.getMappings(),
                                             specData.isExistingMappingsPreserved(),
                                             specData.isPlaceholderMappings());
            });
   }
}
