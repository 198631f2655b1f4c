/*
 * Fetches one page of a recovery run's detailed results for export and returns the page's server
 * task reference plus paging counts. The caller supplies the run key, how many steps were already
 * processed, and the total step count, where zero means not yet known. handle resolves the object
 * reference and its history manager. It counts the run's results only when the total is unknown.
 * It then requests at most FETCH_SIZE steps starting at the processed offset. The returned
 * HistoryReportData carries the total back, so later calls can skip the count.
 */
package com.vmware.srm.client.plans.reporting;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.plans.reporting.data.ExportPlanReportData;
import com.vmware.srm.client.plans.reporting.data.HistoryReportData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(ExportPlanReportData.class)
public class ExportPlanReportDataHandler implements SrmRequestHandler {

    private final static Logger LOGGER = LoggerFactory
            .getLogger(ExportPlanReportDataHandler.class);

    /**
     * Largest number of steps requested in one page.
     */
    private static final int FETCH_SIZE = 10000;

    @Override
    public Promise<HistoryReportData> handle(DrData input, SrmRequestContext context) {
        final ExportPlanReportData reportData = (ExportPlanReportData) input;

        // Paging inputs are read once, before any asynchronous work, and captured by the lambdas
        // below.
        int stepsProcessed = reportData.getStepsProcessed();
        long runKey = reportData.getRunKey();

        LOGGER.trace(
                "Getting recovery plan history report data for [{}] and runkey [{}]",
                reportData.getObjectRef(), runKey);

        SrmServersView view = (SrmServersView) context.view();

        Promise<ManagedObjectReference> objectRefPromise = PlanReportingUtil
                .getCorrectObjectRef(reportData.getObjectRef(), view);

        // The manager is looked up for the resolved reference, not the raw input reference.
        Promise<RecoveryHistoryManager> historyManagerPromise = objectRefPromise
                .thenCompose(objectRef -> PlanUtil.getHistoryManager(view, objectRef));

        return objectRefPromise
                .thenCombineCompose(
                        historyManagerPromise,
                        (objectRef, historyManager) -> {
                            Promise<Integer> totalStepsSizePromise;

                            // A zero total means unknown, so the manager counts the run's detailed
                            // results. Any other value is reused without a server call.
                            if (reportData.getTotalStepSize() == 0) {
                                FuturePromise<Integer> fp = new FuturePromise<>();
                                historyManager.countDetailedRecoveryResults(runKey, fp);
                                totalStepsSizePromise = fp;
                            } else {
                                totalStepsSizePromise = Promises
                                        .resolve(reportData.getTotalStepSize());
                            }

                            // The SRM service is looked up for the resolved reference, and the
                            // page request waits for it together with the total.
                            Promise<SrmService> srmServicePromise = TopologyUtil.getSrmService(view,
                                    objectRef, false);

                            return totalStepsSizePromise.thenCombineCompose(srmServicePromise,
                                    (totalStepSize, service) -> {
                                        // Page size is the remaining steps, capped at FETCH_SIZE.
                                        // For example, a total of 25000 with 20000 already
                                        // processed gives min(10000, 5000) = 5000; with 0
                                        // processed, it gives 10000.
                                        int stepsToProcessNow = Math.min(FETCH_SIZE, totalStepSize
                                                - stepsProcessed);

                                        FuturePromise<ManagedObjectReference> xmlDataTaskPromise = new FuturePromise<>();

                                        // Requests the slice starting at stepsProcessed. The
                                        // result is a task reference, and the XML data comes from
                                        // that task, not from this call.
                                        historyManager.getDetailedRecoveryResult(runKey,
                                                stepsProcessed,
                                                stepsToProcessNow, xmlDataTaskPromise);

                                        return xmlDataTaskPromise.thenApply(taskRef -> {
                                            HistoryReportData result = new HistoryReportData();

                                            result.setTotalStepSize(totalStepSize);
                                            // Records only this page's size, not a cumulative
                                            // count. The caller adds it to its own offset for the
                                            // next request.
                                            result.setStepsProcessed(stepsToProcessNow);
                                            // The task reference is wrapped so the client can
                                            // follow the task that yields this page's data.
                                            result.setTaskRef(new MoRefData(taskRef));

                                            LOGGER.trace(
                                                    "Returning recovery plan history report data for [{}] with:\n- runkey : {}\n- processed steps: {}\n- task ref: {}",
                                                    objectRef, runKey,
                                                    result.getStepsProcessed(),
                                                    result.getTaskRef());

                                            return result;
                                        });
                                    });
                        });

    }
}
