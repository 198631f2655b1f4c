/*
 * Turns a recovery plan history request into a reference to a server-side task that will produce
 * the history items. handle casts the input to a RecoveryPlanHistorySpec and gets the history
 * manager for the spec's context object. It then asks the manager how many entries fall inside the
 * spec's calendar window. If the count is zero it stops and yields an empty result. Otherwise it
 * reads the history key and requests the whole window, and the task reference that comes back is
 * wrapped by createHistoryTask. Each step waits on the previous promise, so the window request
 * always uses the count that was just fetched.
 */
package com.vmware.srm.client.plans.history;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.history.data.PlanHistoryTask;
import com.vmware.srm.client.plans.history.data.RecoveryPlanHistorySpec;
import com.vmware.srm.client.plans.reporting.PlanReportingUtil;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that obtains a task to retrieve plan history items from a recovery plan.
 */
@DrInputType(RecoveryPlanHistorySpec.class)
public class RecoveryPlanHistoryTaskDataHandler implements SrmRequestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryPlanHistoryTaskDataHandler.class);

    @Override
    public Promise<PlanHistoryTask> handle(DrData input, SrmRequestContext context) {
        // The cast depends on the @DrInputType registration. Any other DrData type reaching this
        // handler throws ClassCastException.
        RecoveryPlanHistorySpec spec = (RecoveryPlanHistorySpec)input;
        LOGGER.trace(
                "Get recovery plan history for server with guid: [{}]",
                spec.getContextMoRef().getServerGuid());
        // The view must be an SrmServersView, because both the history manager lookup and the
        // history key lookup are run against it.
        SrmServersView view = (SrmServersView)context.view();

        Promise<RecoveryHistoryManager> historyManagerPromise =
                PlanUtil.getHistoryManager(view, spec.getContextMoRef());

        // createHistoryTask also runs when the previous stage resolves to null, so the caller
        // always gets a PlanHistoryTask.
        return historyManagerPromise.thenCompose(
                historyManager -> getRecoveryPlanHistoryTask(view, spec, historyManager))
                .thenApply(this::createHistoryTask);

    }

    /**
     * Resolves to the task reference produced by the history manager, or to null when the window
     * holds no entries.
     */
    private Promise<ManagedObjectReference> getRecoveryPlanHistoryTask(
            SrmServersView view,
            RecoveryPlanHistorySpec historySpec, RecoveryHistoryManager historyManager) {
        Validate.notNull(historySpec, "historySpec");
        Validate.notNull(historySpec.getContextMoRef(), "contextMoRef");

        LOGGER.trace(
                "Getting recent history items for context object [{}] with spec:\n{}",
                historySpec.getContextMoRef(),
                historySpec);

        // The FuturePromise acts as the callback for the asynchronous manager call. It completes
        // when the server answers.
        FuturePromise<Integer> countPromise = new FuturePromise<>();
        historyManager.retrieveHistoryWindowCount(
                historySpec.getCalendarStartDate(),
                historySpec.getCalendarEndDate(),
                countPromise);
        return countPromise.thenCompose(count -> {
            // A zero count skips the key lookup and the window request. The null then reaches
            // createHistoryTask and leaves the task without a reference.
            if (count == 0) {
                return Promises.resolve(null);
            } else {
                Promise<Long> promiseHistoryKey = getHistoryKey(historySpec.getContextMoRef(), view);
                return promiseHistoryKey.thenCompose(historyKey ->
                        processHistoryResult(historySpec, historyManager, count, historyKey));
            }
        });
    }

    /**
     * Only context objects that PlanReportingUtil recognises as plans have their HISTORY_KEY
     * property read. For any other object the key resolves to null, and that null is passed to
     * retrieveHistoryWindow unchanged.
     */
    private Promise<Long> getHistoryKey(ManagedObjectReference objectRef, ServersView view) {
       if (!PlanReportingUtil.isPlan(objectRef)) {
           return Promises.resolve(null);
       }

       return PCUtil.retrieveProperty(
               view,
               objectRef,
               RECOVERY_PLAN.INFO_.HISTORY_KEY);
    }

    private Promise<ManagedObjectReference> processHistoryResult(
            RecoveryPlanHistorySpec historySpec, RecoveryHistoryManager historyManager, int count,
            Long historyKey) {
        FuturePromise<ManagedObjectReference> futureMoRef = new FuturePromise<>();
        // Requests the window from offset 0 with a length equal to the count just fetched. For
        // example, a count of 7 asks for 7 entries starting at 0.
        historyManager.retrieveHistoryWindow(
                historySpec.getCalendarStartDate(),
                historySpec.getCalendarEndDate(),
                0,
                count,
                historyKey,
                futureMoRef);
        return futureMoRef.thenApply(result -> {
            if (result == null) {
                LOGGER.trace(
                        "There are no recent history items in the specified time window for context object [{}]",
                        historySpec.getContextMoRef());
            } else {
                LOGGER.trace(
                        "Returning task [{}] for retrieving {} recent history items from context object [{}]",
                        result,
                        count,
                        historySpec.getContextMoRef());
            }
            return result;
        });
    }


    /**
     * A null taskMoRef produces a PlanHistoryTask whose getTaskMoRef returns null.
     */
    private PlanHistoryTask createHistoryTask(ManagedObjectReference taskMoRef) {
        PlanHistoryTask task = new PlanHistoryTask();
        if (taskMoRef != null) {
            task.setTaskMoRef(new MoRefData(taskMoRef));
        }

        return task;
    }
}
