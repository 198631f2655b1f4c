/*
 * Answers a request for the protection groups of one recovery plan. It rejects any reference that
 * is not a DrRecoveryRecoveryPlan. It then wraps PlanRelatedGroupsProvider, which reads the plan's
 * groups, in GenericRelatedGroupsProvider, which adds status, sites and replication type to each.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@DrInputType(MoRefData.class)
public class PlanRelatedGroupsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input,
         SrmRequestContext context) {

      MoRefData planMoRef = (MoRefData) input;
      // Checked before any query, so a wrong reference type fails synchronously with
      // IllegalArgumentException instead of failing through the promise.
      if (!"DrRecoveryRecoveryPlan".equals(planMoRef.getType())) {
         throw new IllegalArgumentException("Unexpected MoRef type: " + planMoRef.getType());
      }

      ServersView view = context.view();
      PlanRelatedGroupsProvider planProvider = new PlanRelatedGroupsProvider(view);
      GenericRelatedGroupsProvider<ManagedObjectReference> provider =
            new GenericRelatedGroupsProvider<>(view, planProvider);
      return provider.getRelatedObjects(planMoRef);
   }
}
