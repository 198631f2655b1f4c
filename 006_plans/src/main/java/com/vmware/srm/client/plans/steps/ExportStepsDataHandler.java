/*
 * Handler that takes a viewport reference, resolves its SRM service and asks the viewport stub for
 * a recovery step report. It returns the reference of the resulting task wrapped as MoRefData, so
 * the report content itself is not part of this response.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Initiates export recovery steps report task.
 *
 */
@DrInputType(MoRefData.class)
public class ExportStepsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData viewportRef = (MoRefData)input;

      // The service is found from the viewport reference itself, and the same reference builds the
      // stub inside thenCompose.
      return TopologyUtil.getSrmService((SrmServersView)context.view(), viewportRef, false).thenCompose(srmService -> {
         RecoveryViewport viewport = srmService.createStub(viewportRef);
         FuturePromise<ManagedObjectReference> reportTaskRef = new FuturePromise<>();
         viewport.retrieveRecoveryStepReport(reportTaskRef);
         return reportTaskRef;
      }).thenApply(MoRefData::new);
   }
}
