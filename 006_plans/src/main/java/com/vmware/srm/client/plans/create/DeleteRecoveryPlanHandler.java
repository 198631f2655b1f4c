/*
 * Deletes a recovery plan by asking the RecoveryManager of the plan's own server to destroy it.
 * The returned OperationResult names the plan as its entity and carries the started destroy task,
 * so it resolves once the task has been created, not when the deletion has finished.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.create.data.RemovePlanData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(RemovePlanData.class)
public class DeleteRecoveryPlanHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(DeleteRecoveryPlanHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input,
         SrmRequestContext context) {

      // The entity is set before any asynchronous work, so the same result object only needs its
      // task filled in later inside the callback.
      OperationResult result = new OperationResult();

      RemovePlanData removePlanData = (RemovePlanData) input;

      MoRefData planMoRef = removePlanData.getPlanMoRef();
      result.setEntity(planMoRef);

      SrmServersView view = (SrmServersView) context.view();

      // The server GUID stored in the plan reference picks which server's RecoveryManager handles
      // the request.
      Promise<RecoveryManager> recoveryManagerPromise = PlanUtil
            .getRecoveryManager(view, planMoRef.getServerGuid());

      // If the manager lookup or the destroy call fails, the returned promise fails and the result
      // is never completed.
      return recoveryManagerPromise.thenCompose(recoveryManager -> {
         final FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
         recoveryManager.destroyRecoveryPlan(planMoRef,
               futurePromise);
         return futurePromise.thenApply(task -> {
            LOGGER.trace("Started task [{}] for deleting plan", task);
            result.setTask(new MoRefData(task));
            return result;
         });
      });
   }
}
