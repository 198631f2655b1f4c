/*
 * Runs in three asynchronous stages. First it finds the SRM server by the viewport's server GUID.
 * Next it sends closeFolder or openFolder for the given step index to a viewport stub. Finally it
 * reads the row count and wraps it in TotalRowCountData. Each stage starts only inside the
 * previous one's thenCompose, so the count is read after the folder change has completed.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.steps.data.ExpandedStepsRequestData;
import com.vmware.srm.client.plans.steps.data.TotalRowCountData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles collapse and expand of a step or a step hierarchy. For every call,
 * the handler also retrieves the total row count of the viewport after the
 * expand/collapse action.
 */
@DrInputType(ExpandedStepsRequestData.class)
public class ExpandedStepsDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(ExpandedStepsDataHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      SrmServersView view = (SrmServersView)context.view();
      ExpandedStepsRequestData requestData = (ExpandedStepsRequestData)input;
      // Fails fast with an IllegalArgumentException naming viewportRef before any remote work,
      // since the server lookup below dereferences this reference.
      Validate.notNull(requestData.getViewportRef(), "viewportRef");

      final MoRefData recoveryViewport = requestData.getViewportRef();
      LOGGER.trace("Processing a collapse/expand request for viewport [{}] and recovery step at index {}. Step must be collapsed [{}]",
            recoveryViewport, requestData.getRecoveryStepIndex(), requestData.isCollapsing());

      Promise<SrmServer> srmPromise = view.getSrmBy(recoveryViewport.getServerGuid());

      return srmPromise.thenCompose(srm -> {
         SrmService srmService = (SrmService)srm.service();

         RecoveryViewport viewport = srmService.createStub(recoveryViewport);

         FuturePromise<Void> expandCollapsePromise = new FuturePromise<>();
         // Collapsing calls closeFolder with true as its second argument, while expanding calls
         // openFolder with false. Both receive the step index unchanged from the request.
         if (requestData.isCollapsing()) {
            viewport.closeFolder(requestData.getRecoveryStepIndex(), true, expandCollapsePromise);
         } else {
            viewport.openFolder(requestData.getRecoveryStepIndex(), false, expandCollapsePromise);
         }

         // The row count is requested only after the folder call completes, so it reflects the
         // viewport after the change rather than before it.
         return expandCollapsePromise.thenCompose(unused -> {
            FuturePromise<Integer> totalRowCount = new FuturePromise<>();
            viewport.getTotalRowCount(totalRowCount);
            return totalRowCount;
         }).thenApply(totalRowCount -> {
            // The Integer row count from the server is passed straight into TotalRowCountData with
            // no adjustment.
            TotalRowCountData result = new TotalRowCountData(totalRowCount);
            LOGGER.trace("Successfully collapsed/expanded recovery step at index {} in viewport [{}]. Viewport rowcount is {}",
                  requestData.getRecoveryStepIndex(), recoveryViewport, totalRowCount);
            return result;
         });
      });
   }

}
