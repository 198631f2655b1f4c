package com.vmware.srm.client.plans.runPlan;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(MoRefData.class)
public class CancelRecoveryPlanHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(CancelRecoveryPlanHandler.class);
   /**
    * State, local task, peer plan and peer task are fetched in one call, so either branch can
    * decide without querying the local site again.
    */
   private static final String[] PLAN_PROPERTIES = new String[] {RECOVERY_PLAN.INFO_.STATE_INFO, "task",
         RECOVERY_PLAN.PEER_.PLAN, RECOVERY_PLAN.PEER_.TASK};

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData planMoRef = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();

      // planMoRef might point to the plan on the protected site
      // taskPromise resolves to the task in the recovery site
      Promise<ManagedObjectReference> taskPromise = getRecoverySiteTaskRef(view, planMoRef);
      // The service comes from the task reference's server GUID, not the plan's, so the cancel
      // goes to whichever site owns the task.
      Promise<SrmService> servicePromise = taskPromise
            .thenApply(ManagedObjectReference::getServerGuid).thenCompose(view::getSrmBy)
            .thenApply(Server::service);

      return servicePromise.thenCombineCompose(taskPromise, (service, taskRef) -> {
         RecoveryTask task = (RecoveryTask) service.createStub(taskRef);
         FuturePromise<Void> cancelPromise = new FuturePromise<>();
         // The cancel completes cancelPromise asynchronously. The handler resolves to DrData.EMPTY
         // only after that, and a cancel failure fails the handler's promise.
         task.cancelRecovery(cancelPromise);
         return cancelPromise;
      }).thenApply(result -> DrData.EMPTY);
   }

   private Promise<ManagedObjectReference> getRecoverySiteTaskRef(SrmServersView view,
         MoRefData planMoRef) {
      return PCUtil.retrieveProperties(view, planMoRef, PLAN_PROPERTIES)
            .thenCompose(pcResult -> {
               RecoveryPlan.StateInfo info =
                     (RecoveryPlan.StateInfo) pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.STATE_INFO);
               // The plan state decides which site runs the recovery, and so where the task lives.
               boolean isRecoverySiteLocal = PlanUtil.isRecoverySiteLocal(info.state);
               if (isRecoverySiteLocal) {
                  ManagedObjectReference taskRef =
                        (ManagedObjectReference) pcResult.getProperty(planMoRef, "task");
                  if (taskRef == null) {
                     LOGGER.warn("Task execution has finished for plan [{}].", planMoRef);
                     throw ExceptionUtil.getRuntimeException("error.noRecoverySiteConnection");
                  }
                  LOGGER.info("Cancel task [{}] for plan [{}].", taskRef.getValue(), planMoRef);
                  return Promises.resolve(taskRef);
               } else {
                  // Recovery site is remote; look up the task through the peer plan
                  ManagedObjectReference peerPlanRef =
                        (ManagedObjectReference) pcResult.getProperty(planMoRef, RECOVERY_PLAN.PEER_.PLAN);
                  ManagedObjectReference peerTaskRef =
                        (ManagedObjectReference) pcResult.tryGetProperty(planMoRef, RECOVERY_PLAN.PEER_.TASK);
                  // The peer site's current task is preferred, then the peer task known locally.
                  // Null from both means nothing can be cancelled.
                  return getPeerSiteTaskRef(view, peerPlanRef, peerTaskRef).thenApply(taskRef -> {
                     if (taskRef != null) {
                        LOGGER.info("Cancel task [{}] for plan [{}].", taskRef.getValue(), peerPlanRef);
                        return taskRef;
                     } else {
                        LOGGER.warn(
                              "The recovery site for plan [{}] is down or task execution has finished.",
                              planMoRef);
                        // Throwing inside thenApply fails the returned promise with this error.
                        throw ExceptionUtil.getRuntimeException("error.noRecoverySiteConnection");
                     }
                  });
               }
            });
   }

   private Promise<ManagedObjectReference> getPeerSiteTaskRef(SrmServersView view,
         ManagedObjectReference recoveryPlanRef, ManagedObjectReference peerTaskRef) {
      return PCUtil.retrieveProperties(view, recoveryPlanRef, new String[] {"task"})
            .materialize().thenApply(promiseResult -> {
               if (!promiseResult.isSuccessful()) {
                  // If the task cannot be retrieved from the peer site,
                  // use the peer task ref known to the local site
                  return peerTaskRef;
               }

               PcResult taskResult = promiseResult.getResult();
               ManagedObjectReference remoteTask = (ManagedObjectReference) taskResult
                     .tryGetProperty(recoveryPlanRef, "task");
               // The peer plan may report no task. The locally known peer task, possibly null, is
               // then returned.
               if (remoteTask == null) {
                  return peerTaskRef;
               } else {
                  return remoteTask;
               }
            });
   }
}
