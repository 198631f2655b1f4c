/*
 * Answers a recent-history request for one recovery plan by starting two independent lookups and
 * joining them. One reads the plan's history key through the property collector. The other finds
 * the SRM server that owns the plan and builds a stub for its recovery history manager. Once both
 * are ready, the manager is asked for at most the requested number of recovery results under that
 * key. A missing run or history key produces an empty RecentHistoryData instead of a failure, and
 * every other error rejects the returned promise.
 */
package com.vmware.srm.client.plans.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.summary.data.RecentHistoryData;
import com.vmware.srm.client.plans.summary.data.RecentHistoryRequestData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;
import com.vmware.vim.binding.dr.recovery.fault.HistoryKeyNotFound;
import com.vmware.vim.binding.dr.recovery.fault.RunKeyNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the recent history for a plan.
 */
@DrInputType(RecentHistoryRequestData.class)
public class PlanRecentHistoryDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(PlanRecentHistoryDataHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      // The cast throws ClassCastException for any other input type; the DrInputType annotation
      // declares RecentHistoryRequestData as the expected input.
      RecentHistoryRequestData requestData = (RecentHistoryRequestData) input;
      MoRefData planRef = requestData.getPlanRef();
      // Fails with IllegalArgumentException before any remote call when the request carries no
      // plan reference.
      Validate.notNull(planRef, "planRef");

      LOGGER.trace("Getting the last {} recent history items for [{}]", requestData.getHistoryItemsCount(), planRef);

      SrmServersView view = (SrmServersView) context.view();

      // Started without waiting for the history manager, so the property read and the stub
      // creation run concurrently.
      Promise<PcResult> pcResultPromise =
         PCUtil.retrieveProperties(
            view,
            planRef,
            new String[] {RECOVERY_PLAN.INFO_.HISTORY_KEY});

      Promise<RecoveryHistoryManager> historyManagerPromise = getHistoryManager(view, planRef);

      // Waits for both promises and then chains the history query. A failure in either lookup
      // rejects the result without calling createRecentHistoryData.
      return pcResultPromise.thenCombineCompose(
         historyManagerPromise,
         (pcResult, historyManager) ->
            createRecentHistoryData(planRef, requestData.getHistoryItemsCount(), pcResult, historyManager));
   }

   /**
    * Accepts the plan's MoRefData as a ManagedObjectReference and uses only its server GUID. This
    * picks the SRM server that owns the plan, so the stub is bound to that server's history
    * manager.
    */
   private Promise<RecoveryHistoryManager> getHistoryManager(SrmServersView view, ManagedObjectReference planRef) {
      Promise<SrmServer> srmPromise = view.getSrmBy(planRef.getServerGuid());
      return srmPromise.thenCompose(
         srm -> ((SrmService) srm.service()).getContent()
            .thenApply(siContent -> {
               // The manager reference comes from the service instance content. The stub is then
               // built by the same SrmService, so calls through it go to that server.
               ManagedObjectReference managerRef = siContent.getRecoveryHistoryManager();
               RecoveryHistoryManager historyManager =
                  (RecoveryHistoryManager) ((SrmService) srm.service()).createStub(managerRef);

               return historyManager;
            }));
   }

   private Promise<RecentHistoryData> createRecentHistoryData(MoRefData planRef,
      int historyItemsCount,
      PcResult pcResult,
      RecoveryHistoryManager historyManager) {

      // Reads the key that was requested in handle. The plan reference used here must be the same
      // one given to retrieveProperties so the lookup matches.
      Long historyKey = (Long) pcResult.getProperty(planRef, RECOVERY_PLAN.INFO_.HISTORY_KEY);

      FuturePromise<RecoveryResult[]> resultPromise = new FuturePromise<>();
      // The manager reports back through the FuturePromise callback. The count bounds how many
      // results are returned.
      historyManager.retrieveRecoveryResult(historyKey, null, historyItemsCount, resultPromise);

      // materialize turns a failure into a result object rather than a rejection, so the error can
      // be inspected by type below.
      return resultPromise.materialize()
         .thenCompose(result -> {
            RecentHistoryData resultData = new RecentHistoryData();

            if (result.isSuccessful()) {
               resultData.setRecoveryResults(result.getResult());
               // On success, the data carries the results exactly as returned by the manager.
               return Promises.resolve(resultData);
            } else if (result.getError() instanceof RunKeyNotFound) {
               // missing history is reported as an empty result
               LOGGER.warn("Getting the recent history failed for [{}] with RunKeyNotFound: {}", planRef,
                  result.getError().getMessage());
               return Promises.resolve(resultData);
            } else if (result.getError() instanceof HistoryKeyNotFound) {
               LOGGER.warn("Getting the recent history failed for [{}] with HistoryKeyNotFound: {}", planRef,
                  result.getError().getMessage());
               return Promises.resolve(resultData);
            }
            // Any error other than the two key-not-found faults is passed on as a rejected
            // promise.
            return Promises.reject(result.getError());
         });
   }
}
