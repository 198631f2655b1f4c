/*
 * Serves a request for the VMs of a recovery plan. The input is cast to a managed object reference
 * and must have the recovery plan type, or an IllegalArgumentException is thrown before any remote
 * call is made. A PlanRelatedVMsProvider is built on the request context for this call, and its
 * promise of protected VM data is returned unchanged.
 */
package com.vmware.srm.client.plans.vms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.inventory.data.ProtectedVmData;

/**
 * Loads the VMs related to the selected recovery plan.
 */
@DrInputType(MoRefData.class)
public class PlanRelatedVMsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<ProtectedVmData>> handle(DrData input, SrmRequestContext context) {
      // The cast relies on the DrInputType annotation on the class declaring MoRefData as the
      // input type.
      MoRefData planMoRef = (MoRefData) input;

      if (!"DrRecoveryRecoveryPlan".equals(planMoRef.getType())) {
         throw new IllegalArgumentException("Unexpected MoRef type: " + planMoRef.getType());
      }
      PlanRelatedVMsProvider planProvider = new PlanRelatedVMsProvider(context);

      return planProvider.getRelatedObjects(planMoRef);
   }
}
