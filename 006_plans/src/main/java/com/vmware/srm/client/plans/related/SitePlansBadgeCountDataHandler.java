/*
 * Counts the recovery plans on the pair setup's SRM server that are in the failedOver state on
 * either side, returning the count as an IntegerDrData. The server comes from the request's pair
 * setup, and its service content gives the recovery manager. A property query then follows the
 * manager's plans and reads each plan's own and peer recovery state. The request input is not
 * read.
 */
package com.vmware.srm.client.plans.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.IntegerDrData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

@DrInputType
public class SitePlansBadgeCountDataHandler implements SrmRequestHandler {

   @Override
   public Promise<IntegerDrData> handle(DrData input, SrmRequestContext context) {
      // These casts require the pair setup, its server and its service to be the SRM types.
      // Otherwise ClassCastException is thrown before any promise exists.
      return ((SrmService) ((SrmServer) ((SrmPairSetup) context.pairSetup()).server()).service())
            .getContent().thenCompose(content -> {
               ObjectSpecBuilder builder = new ObjectSpecBuilder(content.recoveryManager, true);
               builder.traverseTo("plans");
               // Only the own and peer state properties are requested, which is all the counting
               // step reads.
               PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(builder.build(),
                     new PropertyCollector.PropertySpec[]{
                           PCUtil.createPropertySpec("DrRecoveryRecoveryPlan",
                                 new String[]{RECOVERY_PLAN.INFO_.STATE_INFO_.STATE,
                                       RECOVERY_PLAN.PEER_.STATE_INFO_.STATE})});
               return PCUtil.retrieveProperties(
                     context.view(),
                     new PropertyCollector.FilterSpec[]{filter});
            }).thenApply(pcResult -> {
               int plansInRecoveryCompleteState = 0;
               for (ManagedObjectReference planMoRef : pcResult
                     .getMoRefs()) {
                  RecoveryPlan.RecoveryState state = pcResult.tryGetProperty(planMoRef,
                        RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);
                  RecoveryPlan.RecoveryState peerState = pcResult.tryGetProperty(planMoRef,
                        RECOVERY_PLAN.PEER_.STATE_INFO_.STATE);
                  // A plan counts once if either its own state or its peer's state is failedOver.
                  // For example, own failedOver with peer in another state adds one, and both
                  // failedOver also adds only one.
                  if (state == RecoveryPlan.RecoveryState.failedOver ||
                        peerState == RecoveryPlan.RecoveryState.failedOver) {
                     plansInRecoveryCompleteState++;
                  }
               }
               return new IntegerDrData(plansInRecoveryCompleteState);
            });
   }

}
