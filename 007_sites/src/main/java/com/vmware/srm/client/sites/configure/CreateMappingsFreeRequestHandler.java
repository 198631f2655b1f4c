/*
 * Creates mappings on an SRM server named directly by the server GUID in the request's site
 * reference, without the local-or-pair choice that the context-bound handler makes. The server is
 * found through the context's SrmServersView, and MappingsMutatorFactory supplies the mutator for
 * the requested mapping type.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.sites.configure.data.CreateMappingsSpecData;
import com.vmware.srm.client.sites.configure.mappings.MappingsMutator;
import com.vmware.srm.client.sites.configure.mappings.MappingsMutatorFactory;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler creating mappings for a given mapping type defined in {@link CreateMappingsSpecData}.
 */
@DrInputType(CreateMappingsSpecData.class)
public class CreateMappingsFreeRequestHandler implements FreeRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(CreateMappingsFreeRequestHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {

      SrmServersView view = (SrmServersView) context.view();
      CreateMappingsSpecData request = (CreateMappingsSpecData) input;

      // The mutator depends on the resolved server, so it is built inside thenCompose, after the
      // lookup completes.
      return view.getSrmBy(request.getSiteRef().getServerGuid())
            .thenCompose(srmServer -> {
               LOGGER.trace("Create mappings of type \"{}\" for server with guid: [{}]. ",
                            request.getMappingsType(), srmServer.guid());

               MappingsMutator mappingsMutator = MappingsMutatorFactory
                     .getMappingsMutator(srmServer, view, request.getMappingsType());
               // The two false arguments, in the order CreateMappingsDataHandler uses, mean that
               // existing mappings are not preserved and that the mappings are not placeholder
               // mappings.
               return mappingsMutator.create(request.getMappings(),
                                             false,
                                             false);
            });
   }

}
