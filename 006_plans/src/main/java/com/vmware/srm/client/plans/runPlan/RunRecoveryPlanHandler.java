/*
 * Starts a recovery plan operation (test, cleanup of a test, failover or reprotect) on the SRM
 * server at the plan's recovery site and answers with the reference of the started task. handle
 * first resolves the recovery-site state through PlanUtil, then looks up that site's server by the
 * recovery-site plan's server GUID. runRecoveryPlan then fetches the service content, builds a
 * RecoveryManager stub and calls the method matching the requested mode, with a FuturePromise as
 * the callback. A failed state lookup rejects with its own error, while missing state info or an
 * unreachable server rejects with "error.noRecoverySiteConnection".
 */
package com.vmware.srm.client.plans.runPlan;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.runPlan.data.RunPlanData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryOptions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests for running test, failover, clean-up tests
 * and reprotect.
 *
 */
@DrInputType(RunPlanData.class)
public class RunRecoveryPlanHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(RunRecoveryPlanHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      var runPlanData = (RunPlanData) input;
      Validate.notNull(runPlanData, "runPlanData");

      var planMoRef = runPlanData.getPlanMoRef();
      Validate.notNull(planMoRef, "planMoRef");

      var view = (SrmServersView) context.view();

      var planStateInfoPromise = PlanUtil.getRecoverySitePlanStateInfo(planMoRef, view, true);
      // materialize turns success or failure into a value, so each failure can be logged and
      // mapped to its own rejection here instead of passing straight through.
      return planStateInfoPromise.materialize().thenCompose(planStateInfoResult -> {
         if (planStateInfoResult.isSuccessful()) {
            var planStateInfo = planStateInfoResult.getResult();
            // Null state info is handled the same as an unreachable recovery site.
            if (planStateInfo.stateInfo != null) {
               // The server comes from the recovery-site plan, not from the request's planMoRef,
               // so the operation runs on the SRM that knows that plan.
               Promise<SrmServer> srmServerPromise = view.getSrmBy(planStateInfo.plan.getServerGuid());
               return srmServerPromise.materialize().thenCompose(srmResult -> {
                  if (srmResult.isSuccessful()) {
                     return runRecoveryPlan(srmResult.getResult(), runPlanData, planStateInfo.plan);
                  }

                  LOGGER.warn("The recovery site for plan [{}] is down: {}.",
                        planStateInfo.plan, srmResult.getError());
                  return Promises.reject(ExceptionUtil.getRuntimeException("error.noRecoverySiteConnection"));
               });
            }

            LOGGER.warn("The recovery site for plan [{}] is down.", planMoRef);
            return Promises.reject(ExceptionUtil.getRuntimeException("error.noRecoverySiteConnection"));
         }

         LOGGER.warn("Error retrieving StateInfo for plan [{}]: {}.",
               planMoRef, planStateInfoResult.getError());
         // The original lookup error is passed through unchanged rather than mapped to the
         // connection error.
         return Promises.reject(planStateInfoResult.getError());
      });
   }

   /**
    * Runs the selected recovery plan on the specified SRM.
    * 
    * @param srm
    *           the SRM that will run the recovery plan
    * @param data
    *           the plan to run, and its settings
    * @param planMoRef
    *           the plan's instance at the recovery site, which that SRM knows
    */
   private Promise<DrData> runRecoveryPlan(SrmServer srm, RunPlanData data, ManagedObjectReference planMoRef) {

      var srmService = (SrmService) srm.service();
      var contentPromise = srmService.getContent();
      // The stub can only be made once the content arrives, because the RecoveryManager reference
      // comes from that content.
      var rmPromise = contentPromise.thenApply((content) -> {
         return (RecoveryManager) srmService.createStub(content.getRecoveryManager());
      });
      return rmPromise.thenCompose(rm -> {
         // The recovery manager calls report their outcome through this callback, which completes
         // with the task reference used as the reply.
         FuturePromise<ManagedObjectReference> runPlanPromise = new FuturePromise<>();
         switch (data.getRecoveryMode()) {
         case test:
            // Test and failover take full RecoveryOptions, while cleanup and reprotect take only
            // the force-cleanup flag.
            rm.test(planMoRef, buildRecoveryOptions(data), runPlanPromise);
            break;
         case cleanup:
            rm.cleanupTest(planMoRef, data.getForceCleanup(), runPlanPromise);
            break;
         case failover:
            rm.failover(planMoRef, buildRecoveryOptions(data), runPlanPromise);
            break;
         case reprotect:
            rm.reprotect(planMoRef, data.getForceCleanup(), runPlanPromise);
            break;
         default:
            LOGGER.error("Unexpected recovery mode {}.", data.getRecoveryMode());
            // An unknown mode rejects before any call is made on the server.
            return Promises.reject(ExceptionUtil.getRuntimeException());
         }

         return runPlanPromise
               .thenApply(task -> {
                  LOGGER.info("Started task [{}] for plan [{}].", task.getValue(), planMoRef.getValue());
                  return (DrData) new MoRefData(task);
               })
               .onError(err -> LOGGER.error("Failed to run recovery plan [{}]: {}", planMoRef, err));
      });
   }

   private RecoveryOptions buildRecoveryOptions(RunPlanData data) {
      RecoveryOptions result = new RecoveryOptions();
      result.autoAnswerPrompts = false;
      // Migration only applies to planned failover: a request with migrate set but planned
      // failover unset sends false.
      result.migrateEligibleVms = data.getMigrateEligibleVms() && data.isPlannedFailover();
      result.plannedFailover = data.isPlannedFailover();
      // Ignore the force recovery option for planned failover.
      result.skipProtectionSiteOperations = data.getForceRecovery() && !data.isPlannedFailover();
      result.syncData = data.getSyncData();
      return result;
   }
}
