/*
 * Handler that destroys a server-side recovery viewport given its reference. It finds the SRM
 * server by the reference's server GUID, builds a viewport stub and calls destroy. It then
 * materializes the outcome, so both success and failure end in logging and an empty DrData result.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(MoRefData.class)
public class DestroyViewportDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(DestroyViewportDataHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      final MoRefData viewportRef = (MoRefData)input;

      LOGGER.trace("Call destroy for viewport [{}]", viewportRef);

      // The server is chosen by the viewport reference's own server GUID, and that same reference
      // builds the stub.
      return ((SrmServersView)context.view())
            .getSrmBy(viewportRef.getServerGuid())
            .thenCompose(srm -> {
         RecoveryViewport viewport = ((SrmService)srm.service()).createStub(viewportRef);

         final FuturePromise<Void> destroyPromise = new FuturePromise<>();
         viewport.destroy(destroyPromise);
         return destroyPromise;
      }).materialize().thenApply(result -> {
         if (result.isSuccessful()) {
            LOGGER.trace("Viewport [{}] successfully destroyed.", viewportRef);
         } else {
            LOGGER.error("Failed to destroy viewport [{}]: ", viewportRef, result.getError());
         }

         return DrData.EMPTY;
      });
   }
}
