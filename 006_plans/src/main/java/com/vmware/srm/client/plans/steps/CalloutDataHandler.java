/*
 * Request handler that takes a CalloutSpecData and resolves the SRM service owning the plan. It
 * asks the plan for the callouts at a top-level position and returns the one at the requested
 * index as CalloutData, typed as a recovery step. The work is chained asynchronously: the service
 * lookup promise feeds retrieveCalloutData. There, the remote call completes a FuturePromise,
 * which is then mapped to the result.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.plans.steps.data.CalloutPosition;
import com.vmware.srm.client.plans.steps.data.CalloutSpecData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.vms.settings.data.CalloutData;
import com.vmware.srm.client.plans.vms.settings.data.CalloutStepType;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;

/**
 * handle casts its input to CalloutSpecData, so input of any other type fails with a
 * ClassCastException.
 */
@DrInputType(CalloutSpecData.class)
public class CalloutDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      CalloutSpecData spec = (CalloutSpecData)input;

      SrmServersView view = (SrmServersView)context.view();
      // retrieveCalloutData runs inside thenCompose once the service is available, receiving the
      // same plan reference and the position spec from the request.
      return TopologyUtil.getSrmService(view, spec.getPlanRef(), false)
            .thenCompose(srmService -> retrieveCalloutData(srmService, spec.getPlanRef(), spec.getPositionSpec()));
   }

   @SuppressWarnings("unchecked")
   private Promise<CalloutData> retrieveCalloutData(SrmService srmService, MoRefData planRef, CalloutPosition calloutPosition) {

      RecoveryPlan plan = srmService.createStub(planRef);

      // Copies the index and position from the client-side CalloutPosition into the vmodl spec
      // that retrieveCallouts takes.
      RecoveryPlan.TopLevelPositionSpec positionSpec = new RecoveryPlan.TopLevelPositionSpec();
      positionSpec.index = calloutPosition.getPositionSpecIndex();
      positionSpec.position = calloutPosition.getPositionSpecPosition();

      FuturePromise<Callout[]> calloutsPromise = new FuturePromise<>();
      // The remote call completes calloutsPromise with the callouts array instead of returning it,
      // so the result is read in thenApply below.
      plan.retrieveCallouts(positionSpec, calloutsPromise);
      return calloutsPromise.thenApply((callouts) -> {
         // It's not expected to have an error during data retrieval, but
         // let's throw an exception in the edge case when we don't have all
         // top level steps for whatever reason.
         if (positionSpec.index < callouts.length) {
            return new CalloutData(callouts[positionSpec.index], CalloutStepType.RecoveryStep);
         } else {
            throw new RuntimeException(PlanL10N.localize("recoverySteps.mutation.missingCalloutError"));
         }
      });
   }
}
