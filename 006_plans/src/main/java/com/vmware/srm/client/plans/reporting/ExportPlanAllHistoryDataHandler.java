/*
 * Starts a server-side export of recovery history for a date range and returns a reference to the
 * task that produces it. handle resolves the correct object reference, then obtains the history
 * manager for that object. It pushes the end date to the end of its day. It then delegates to
 * getHistoryGenerationTask. That method counts the history entries in the window and rejects when
 * there are none. Otherwise it reads the plan's history key when the object is a plan (null
 * otherwise) and asks the manager for the recovery run report.
 */
package com.vmware.srm.client.plans.reporting;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.reporting.data.ExportPlanHistoryReportData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(ExportPlanHistoryReportData.class)
public class ExportPlanAllHistoryDataHandler implements SrmRequestHandler {

    /**
     * Trace logging only; used when the report task is returned.
     */
    private final static Logger LOGGER = LoggerFactory
            .getLogger(ExportPlanAllHistoryDataHandler.class);

    @Override
    public Promise<MoRefData> handle(DrData input, SrmRequestContext context) {
        final ExportPlanHistoryReportData reportData = (ExportPlanHistoryReportData) input;

        final SrmServersView view = (SrmServersView) context.view();

        // The history manager depends on the resolved reference, so it is chained onto this
        // promise. The same promise is also combined with it below.
        Promise<ManagedObjectReference> objectRefPromise = PlanReportingUtil
                .getCorrectObjectRef(reportData.getObjectRef(), view);

        Promise<RecoveryHistoryManager> historyManagerPromise = objectRefPromise
                .thenCompose(objectRef -> PlanUtil.getHistoryManager(view, objectRef));

        // Set the time to the end of the day
        reportData.getEndDate().setTimeInMillis(
                reportData.getEndDate().getTimeInMillis() + PlanReportingUtil.LAST_TIME_IN_DAY_ADDITION);

        // Waits for both the resolved reference and its history manager, then composes the
        // task-creation chain.
        return objectRefPromise.thenCombineCompose(historyManagerPromise,
                (objectRef, historyManager) -> getHistoryGenerationTask(reportData, view,
                        objectRef, historyManager));
    }

    private Promise<? extends MoRefData> getHistoryGenerationTask(
            ExportPlanHistoryReportData reportData, SrmServersView view,
            ManagedObjectReference objectRef, RecoveryHistoryManager historyManager) {
        // FuturePromise serves as the completion callback for the asynchronous manager call and
        // completes with the count.
        FuturePromise<Integer> countFp = new FuturePromise<>();

        historyManager.retrieveHistoryWindowCount(reportData.getStartDate(),
                reportData.getEndDate(), countFp);

        return countFp.thenCompose(count -> {
            // A zero count rejects with a localized no-reports message, and no report task is
            // started.
            if (count == 0) {
                return Promises
                        .reject(new Exception(PlanL10N.localize("export.history.noReports")));
            }

            // The history key is fetched only after a non-zero count, so an empty window never
            // triggers a property read.
            return getHistoryKey(objectRef, view)
                            .thenCompose(
                                    historyKey -> {
                                        FuturePromise<ManagedObjectReference> taskFp = new FuturePromise<>();

                                        // The returned value is a reference to a server task. A
                                        // null history key, for non-plan objects, is passed
                                        // through unchanged.
                                        historyManager
                                                .GetRecoveryRunReport(reportData.getStartDate(),
                                                        reportData.getEndDate(), historyKey,
                                                        taskFp);
                                        LOGGER.trace(
                                                "Returning history runlog report task for [{}]",
                                                objectRef);

                                        return taskFp.thenApply(MoRefData::new);
                                    });
        });
    }

    /**
     * For a plan, the key is the plan's history-key property read through the view. For anything
     * else, it resolves immediately to null.
     */
    private Promise<Long> getHistoryKey(ManagedObjectReference objectRef,
            ServersView view) {
        if (!PlanReportingUtil.isPlan(objectRef)) {
            return Promises.resolve(null);
        } else {
            return PCUtil.retrieveProperty(view, objectRef,
                    RECOVERY_PLAN.INFO_.HISTORY_KEY);
        }
    }
}
