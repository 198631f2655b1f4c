/*
 * Handler that builds status info for a recovery plan from two independent lookups: plan
 * properties read through the property collector helper, and whether the remote site is connected.
 * Once both finish, RecoverySitePlanStateInfoProvider turns the properties into state info. That
 * state and the connectivity flag together form the returned status.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class RecoveryPlanStatusInfoDataHandler implements SrmRequestHandler {


   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData planMoRef = (MoRefData)input;
      SrmServersView view = (SrmServersView)context.view();

      // The property names come from RecoverySitePlanStateInfoProvider, the same class that later
      // interprets pcResult.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, planMoRef, RecoverySitePlanStateInfoProvider.getProperties());

      // Started alongside the property read rather than after it; thenCombineCompose below waits
      // for both results.
      Promise<Boolean> connectivityPromise = ConnectivityUtil.getRemoteSiteConnected(planMoRef, view);

      return pcResultPromise.thenCombineCompose(connectivityPromise, (pcResult, serversConnected) ->
         RecoverySitePlanStateInfoProvider
               .createResult(planMoRef, pcResult, false, view).thenApply(recoverySiteStateInfo ->
                  RecoverySitePlanStateInfoProvider.createPlanStatusInfo(recoverySiteStateInfo.stateInfo, serversConnected)));
   }

}
