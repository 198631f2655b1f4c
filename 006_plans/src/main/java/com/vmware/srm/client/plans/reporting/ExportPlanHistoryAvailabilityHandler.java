/*
 * Decides whether history export is allowed for a plan, returned as a BooleanDrData. The SRM
 * connectivity state and the plan's recovery-site state info are requested in parallel and
 * combined once both resolve. Export is allowed when the recovery site is local, or when the
 * session is authenticated and the remote site is connected.
 */
package com.vmware.srm.client.plans.reporting;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

@DrInputType(MoRefData.class)
public class ExportPlanHistoryAvailabilityHandler implements SrmRequestHandler {

    @Override
    public Promise<BooleanDrData> handle(DrData input, SrmRequestContext context) {

        SrmServersView view = (SrmServersView) context.view();
        MoRefData planMoRef = (MoRefData) input;

        // The two lookups start independently, so neither waits on the other.
        Promise<SrmConnectedData> connectedDataPromise = ConnectivityUtil.getSrmConnectedData(planMoRef, view);
        Promise<RecoverySitePlanStateInfo> stateInfoPromise = PlanUtil.getRecoverySitePlanStateInfo(planMoRef, view, true);

        return connectedDataPromise.thenCombine(
                stateInfoPromise, (connectedData,stateInfo) -> {

                    /* Allow reporting in case of disconnected SRMs (but locally existing replicated plans on the
                       local site). */
                    return (stateInfo.isRecoverySiteLocal ||
                            connectedData.isAuthenticated() && connectedData.isRemoteSiteConnected());
                })
                .thenApply(BooleanDrData::new);
    }
}
