/*
 * Streams pages of recovery-plan steps to a websocket client by polling the SRM servers until told
 * to stop. handle creates one StreamHelper per request and routes Start and Stop signals from the
 * control stream to it. Each poll calls createRecoveryStepsPage, which reads the plan state and
 * then either returns a page without the viewport or fetches the row count, the visible steps
 * (getRecoverySteps, buildRecoverySteps, buildRecoveryStep) and the plan status
 * (createPlanStatusInfo) in parallel. These parts are merged into one result object. A page is
 * published only when it differs from the previous one.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.DrWsRequestHandler;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.steps.data.CalloutPosition;
import com.vmware.srm.client.plans.steps.data.PlanStatusInfo;
import com.vmware.srm.client.plans.steps.data.RecoveryStep;
import com.vmware.srm.client.plans.steps.data.RecoveryStepsPageData;
import com.vmware.srm.client.plans.steps.data.RecoveryStepsRequestData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.util.RecoveryStateProperties;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.fault.MultipleFault;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DrWsRequestHandler for recovery plan steps
 */
@DrInputType(RecoveryStepsRequestData.class)
public class WsRecoveryStepsHandler
        implements DrWsRequestHandler<RecoveryStepsRequestData, SrmServersView> {

    /**
     * Polling state for one handle call; it owns the output stream and remembers nothing between
     * polls except the last page, which is passed along as an argument.
     */
    private class StreamHelper {

        /**
         * Returned to the caller by handle; it receives each changed page, a fetch error, or
         * completion on stop.
         */
        private final StreamImpl<RecoveryStepsPageData> _recoveryStepsStream;

        private final RecoveryStepsRequestData _inputData;

        private final SrmServersView _view;

        /**
         * compareAndSet on this flag and on _stopped makes start and stop act at most once each,
         * even when a signal is repeated or arrives concurrently.
         */
        private final AtomicBoolean _started = new AtomicBoolean(false);

        private final AtomicBoolean _stopped = new AtomicBoolean(false);

        private StreamHelper(RecoveryStepsRequestData inputData, SrmServersView view) {
            _recoveryStepsStream = new StreamImpl<RecoveryStepsPageData>();
            _inputData = inputData;
            _view = view;
        }

        void start() {
            if (!_started.compareAndSet(false, true)) {
                return;
            }
            // The first poll has no previous page and sets isFirst, so the state check compares
            // against the recovery state the client sent rather than a previous poll.
            requestData(null, true);
        }

        void stop() {
            if (!_stopped.compareAndSet(false, true)) {
                return;
            }
            // Any poll already scheduled sees _stopped in requestData and returns, which ends the
            // chain; a Stop before Start also makes a later start do nothing.
            _recoveryStepsStream.publishComplete();
        }

        Stream<RecoveryStepsPageData> getRecoveryStepsStream() {
            return _recoveryStepsStream;
        }

        /**
         * Runs one poll cycle and schedules the next one from its own success callback, so cycles
         * never overlap.
         */
        private void requestData(RecoveryStepsPageData lastRecoverySteps, boolean isFirst) {

            if (_stopped.get()) {
                return;
            }

            // The previous state comes from the last fetched page, whether or not that page was
            // published; it is null on the first cycle.
            RecoveryPlan.RecoveryState previousState = (lastRecoverySteps == null)
                    ? null
                    : lastRecoverySteps.getRecoveryState();

            createRecoveryStepsPage(_view, _inputData, isFirst, previousState)
                    .onError(_recoveryStepsStream::publishError)
                    .onSuccess(newRecoverySteps -> {
                        // Pages that are equal to the last one are not republished, so the client
                        // only receives changes; on the first cycle the comparison is against
                        // null.
                        if (newRecoverySteps.equals(lastRecoverySteps)) {
                            LOGGER.debug("Recovery steps equal last ones, skipping publishing.");
                        } else {
                            _recoveryStepsStream.publishNext(newRecoverySteps);
                        }

                        // Continue infinitely until stopped.
                        Promises.createDelayedPromise(POLL_INTERVAL, null)
                                .thenApply(unused -> {
                                    // After the delay the new page becomes the baseline for the
                                    // next cycle. When a cycle fails, onError publishes the error
                                    // and no further cycle is scheduled.
                                    requestData(newRecoverySteps, false);
                                    return null;
                                });
                    });
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(WsRecoveryStepsHandler.class);

    /**
     * Delay handed to Promises.createDelayedPromise between the end of one poll and the start of
     * the next.
     */
    private static final long POLL_INTERVAL = 5000;

    /**
     * A zero-length array cannot be modified, so this one instance is returned for every null item
     * list.
     */
    private static final RecoveryStep[] EMPTY_STEPS_ARRAY = new RecoveryStep[0];

    /**
     * Returns the stream at once; nothing is fetched until a Start signal arrives, and signals
     * other than Start and Stop are ignored.
     */
    @Override
    public Stream<RecoveryStepsPageData> handle(
            RecoveryStepsRequestData input, SrmServersView view,
            Stream<DrWsRequestHandler.Signal> controlStream) {
        StreamHelper sh = new StreamHelper(input, view);
        controlStream.consume(signal -> {
            switch (signal) {
                case Start:
                    sh.start();
                    break;
                case Stop:
                    sh.stop();
                    break;
                default:
                    break;
            }
        });

        return sh.getRecoveryStepsStream();

    }

    /**
     * Builds one page from up to three remote reads; previousState is compared only when isFirst
     * is false.
     */
    private Promise<RecoveryStepsPageData> createRecoveryStepsPage(SrmServersView serversView,
            RecoveryStepsRequestData requestData, boolean isFirst, RecoveryPlan.RecoveryState previousState) {
        Validate.notNull(requestData, "requestData");
        Validate.notNull(requestData.getRecoveryViewport(), "recoveryViewport");

        MoRefData recoveryViewport = requestData.getRecoveryViewport();
        LOGGER.trace(
                "Creating recovery steps page for viewport [{}] and range {}-{}; isFirst: {}; previousState: {}.",
                recoveryViewport, requestData.getStartIndex(), requestData.getEndIndex(), isFirst,
                previousState);
        RecoveryStepsPageData result = new RecoveryStepsPageData();
        // an invalid requested range results in an empty page
        if (requestData.getStartIndex() < 0 || requestData.getEndIndex() <= 0
                || requestData.getEndIndex() <= requestData.getStartIndex()) {
            LOGGER.warn("The specified region for viewport [{}] is not correct, will return an empty page",
                    recoveryViewport);
            // For example, start 0 and end 0 fails the check and returns a resolved page with zero
            // rows without contacting any server.
            result.setTotalRowCount(0);
            return Promises.resolve(result);
        }

        Promise<RecoverySitePlanStateInfo> planStatePromise =
                PlanUtil.getRecoverySitePlanStateInfo(
                        requestData.getPlanRef(), serversView, true);

        return planStatePromise.thenCompose(planState -> {
            // Without the recovery site's state no page can be built, so the poll fails with an
            // SRM-not-found error.
            if (planState.stateInfo == null) {
                LOGGER.error("Recovery site's plan state was not found, recovery SRM server is down.");
                return Promises.reject(ExceptionUtil.getSrmNotFoundException());
            }

            result.setRecoveryState(planState.stateInfo.state);
            result.setDefaultMode(PlanUtil.getRecoveryStepsMode(planState.stateInfo.state));
            result.setChangingModeEnabled(
                    PlanUtil.isChangingModeEnabled(planState.stateInfo.state));

            result.setPlanRunning(PlanUtil.isRecoveryPlanRunning(planState.stateInfo));

            // On the first poll the state is compared with the client's recovery state; on later
            // polls it is compared with the state from the previous poll.
            boolean hasStateChanged = isFirst
                    ? requestData.getRecoveryState() != planState.stateInfo.state
                    : previousState != planState.stateInfo.state;
            if (hasStateChanged) {
                LOGGER.trace("Plan state has changed from {} to {}.",
                        isFirst ? requestData.getRecoveryState() : previousState,
                        planState.stateInfo.state);
            } else {
                LOGGER.trace("Plan state has not changed.");
            }

            // An idle plan whose state did not change gives a page that only carries the state
            // fields; the steps and row count are not fetched, because they can only change while
            // the plan runs or its state moves.
            if (!result.isPlanRunning() && !hasStateChanged && !isFirst) {
                LOGGER.trace("Return result without the viewport.");
                result.setViewportIncluded(false);
                return Promises.resolve(result);
            }

            // The connectivity check leads into the status-info fetch, which runs alongside the
            // steps fetch below.
            Promise<Boolean> connectivityPromise =
                    ConnectivityUtil.getRemoteSiteConnected(recoveryViewport, serversView);

            Promise<PlanStatusInfo> statusInfoPromise =
                    connectivityPromise.thenCompose(
                            (Boolean isConnected) -> createPlanStatusInfo(
                                    planState.plan, PlanUtil.getPlanStateProperties(
                                            planState.stateInfo, isConnected),
                                    result.isPlanRunning(), serversView));

            LOGGER.trace("Getting the steps from the viewport");

            // The viewport object lives on the SRM server identified by the viewport's own server
            // GUID.
            Promise<SrmServer> srmPromise =
                    serversView.getSrmBy(recoveryViewport.getServerGuid());

            Promise<RecoveryStepsPageData> recoveryStepsPromise =
                    srmPromise.thenCompose(srm -> {
                        SrmService srmService = (SrmService) srm.service();
                        com.vmware.vim.binding.dr.recovery.RecoveryViewport viewport =
                                (RecoveryViewport) srmService.createStub(recoveryViewport);

                        // FuturePromise is passed to the stub as its callback, turning the stub's
                        // result into a promise.
                        FuturePromise<Integer> totalRowCountPromise = new FuturePromise<>();
                        viewport.getTotalRowCount(totalRowCountPromise);

                        return totalRowCountPromise.thenCompose(totalRowCount -> {
                            // The shared result object is filled from nested callbacks; the status
                            // info is added to it last, in thenCombine.
                            result.setTotalRowCount(totalRowCount);

                            Promise<RecoveryStep[]> stepsPromise =
                                    getRecoverySteps(requestData, viewport, totalRowCount);

                            return stepsPromise.thenApply(recoverySteps -> {
                                result.setRecoverySteps(recoverySteps);
                                LOGGER.trace(
                                        "Created recovery steps page for viewport [{}] with total length {} and number of steps {}",
                                        recoveryViewport, result.getTotalRowCount(),
                                        CollectionUtils.size(result.getRecoverySteps()));
                                return result;
                            });
                        });
                    });

            // Completes only when both the steps and the status info are ready, and fails if
            // either fails.
            return recoveryStepsPromise.thenCombine(statusInfoPromise,
                    (resultData, statusInfo) -> {
                        resultData.setPlanStatusInfo(statusInfo);
                        return resultData;
                    });
        });
    }

    /**
     * Works out how many rows to request from the viewport, then converts the returned items to
     * steps.
     */
    private Promise<RecoveryStep[]> getRecoverySteps(
            RecoveryStepsRequestData requestData,
            com.vmware.vim.binding.dr.recovery.RecoveryViewport viewport,
            int totalLength) {

        // The visible range is kept within totalLength. When it is smaller than the page size
        // and the total length extends past the end index, the rows up to totalLength are requested.
        int visibleRowCount = Math.min(requestData.getEndIndex(), totalLength)
                - requestData.getStartIndex();

        // Example: start 10, end 15, page size 20, total 100 gives 5 visible rows; 5 is less than
        // 20 and 15 is less than 100, so 90 rows are requested. With start 10, end 30 and total
        // 25, 15 rows are requested, because end 30 is not less than 25.
        if (visibleRowCount < requestData.getPageSize()
                && requestData.getEndIndex() < totalLength) {
            visibleRowCount = totalLength - requestData.getStartIndex();
        }

        FuturePromise<com.vmware.vim.binding.dr.recovery.RecoveryViewport.VisibleItems> retrieveVisibleItems =
                new FuturePromise<>();
        viewport.retrieveVisibleItems(
                requestData.getStartIndex(), visibleRowCount, retrieveVisibleItems);

        return retrieveVisibleItems.thenApply(
                visibleItems -> buildRecoverySteps(requestData, visibleItems.items));
    }

    private RecoveryStep[] buildRecoverySteps(
            RecoveryStepsRequestData requestData,
            com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item[] items) {

        // The server may return no item array; this gives an empty step list.
        if (items == null) {
            return EMPTY_STEPS_ARRAY;
        }

        // The steps keep the order and positions of the items returned for the requested range.
        RecoveryStep[] recoverySteps = new RecoveryStep[items.length];

        for (int i = 0; i < items.length; i++) {
            LOGGER.trace("startIndex: {}; items[{}]: {};",
                    requestData.getStartIndex(), i, items[i].summary.stepNumber);

            RecoveryStep step = buildRecoveryStep(items[i]);
            recoverySteps[i] = step;
        }
        return recoverySteps;
    }

    private RecoveryStep buildRecoveryStep(
            com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item item) {

        RecoveryStep step = new RecoveryStep();

        step.setId(item.id);
        // Titles come escaped from the server and are unescaped before display.
        step.setTitle(MixedUtil.unescapeVimEntityNameSpecialChars(item.summary.title));
        step.setStepNumber(item.summary.stepNumber);
        step.setChildCount(item.summary.childCount);
        step.setDepth(item.summary.depth);
        step.setExpanded(item.summary.expanded);
        step.setItemType(item.summary.itemType);

        Calendar finishTime = item.runtimeInfo.finishTime;
        Calendar startTime = item.runtimeInfo.startTime;

        // Missing start or finish times stay null; a missing progress value becomes 0.
        step.setFinishTime(finishTime != null ? finishTime.getTime() : null);
        step.setStartTime(startTime != null ? startTime.getTime() : null);
        step.setProgress(item.runtimeInfo.progress != null ? item.runtimeInfo.progress.intValue() : 0);

        step.setStatus(item.runtimeInfo.status);

        MoRefData referredObject;
        // A step refers either to a managed object, which may be null, or to a non-managed VM
        // identity wrapped under the type DrVmIdentity.
        if (item.summary.useReferredObject) {
            referredObject = (item.summary.referredObject == null) ?
                    null : new MoRefData(item.summary.referredObject);
        } else {
            referredObject =
                    new MoRefData("DrVmIdentity", item.summary.nonManagedObjIdentity);
        }
        step.setReferredObject(referredObject);

        // TopLevelPositionSpec is sent only for top level steps
        if (item.summary.position instanceof RecoveryPlan.TopLevelPositionSpec) {

            RecoveryPlan.TopLevelPositionSpec topLevelPositionSpec =
                    (RecoveryPlan.TopLevelPositionSpec) item.summary.position;

            // Only top-level steps carry an index and a position; on other steps the position spec
            // is left unset.
            CalloutPosition calloutSpec = new CalloutPosition();
            calloutSpec.setPositionSpecIndex(topLevelPositionSpec.index);
            calloutSpec.setPositionSpecPosition(topLevelPositionSpec.position);

            step.setPositionSpec(calloutSpec);
        }

        // Gives an empty string when there are no warnings.
        step.setWarnings(getWarningsText(item.runtimeInfo.warnings));

        // setError to step if exists
        if (item.runtimeInfo.error != null) {
            Exception stepError = item.runtimeInfo.error;
            int errorsCount;
            // several failed child steps are summarized by their count
            if (stepError instanceof MultipleFault
                    && (errorsCount = ((MultipleFault) stepError).getFaults().length) > 1
                    && step.getChildCount() > 0) {
                // Example: a MultipleFault holding 3 faults on a step with children shows the
                // localized count text with "3"; a single fault, or any fault on a leaf step,
                // shows the error's own message.
                step.setError(PlanL10N.localize("stepsFailedFormat",
                        Integer.toString(errorsCount)));
            } else {
                step.setError(stepError.getMessage());
            }
        }

        return step;

    }

    /**
     * Formats the warning messages into one text, numbering them when there is more than one
     */
    private String getWarningsText(Exception[] warnings) {

        // Both null and zero-length warning arrays give an empty string.
        if (ArrayUtils.isEmpty(warnings)) {
            return "";
        }

        String result = "";

        // A single warning is shown as its raw message without a number.
        if (warnings.length == 1) {
            result = warnings[0].getMessage();
        } else {

            int warningIndex = 1;

            // example:
            // 1) Some warning 1
            // 2) Some warning 2

            for (Exception warning : warnings) {
                if (warningIndex == 1) {
                    // The first entry starts the text; each later entry is folded into the text
                    // built so far.
                    result =
                            PlanL10N.localize("firstWarningFormat",
                                    Integer.toString(warningIndex), warning.getMessage());
                } else {
                    // Example: with three warnings, the second call wraps entry 1 with the line
                    // separator and "2", and the third call wraps that result with "3".
                    result =
                            PlanL10N.localize("warningFormat",
                                    result,
                                    System.getProperty("line.separator"),
                                    Integer.toString(warningIndex),
                                    warning.getMessage());
                }

                warningIndex++;
            }
        }

        return result;
    }

    /**
     * Copies the status fields from the computed properties and, only for a running plan, adds the
     * task's progress and user prompts from a property-collector query.
     */
    private Promise<PlanStatusInfo> createPlanStatusInfo(ManagedObjectReference planRef,
            RecoveryStateProperties planStatusProperties, boolean isPlanRunning,
            final SrmServersView view) {

        PlanStatusInfo result = new PlanStatusInfo();
        result.setRecoveryState(planStatusProperties.state);
        result.setPlanStatus(planStatusProperties.status);
        result.setPlanStatusLabel(PlanUtil.getLocalizedStatusLabel(planStatusProperties.status));
        result.setPlanStatusImage(planStatusProperties.statusImage);
        result.setPlanRunning(isPlanRunning);

        // An idle plan has no task worth reading, so no server round trip is made.
        if (!isPlanRunning) {
            return Promises.resolve(result);
        }

        // The traversal goes from the plan to its task, so the query returns the recovery task's
        // properties rather than the plan's.
        ObjectSpecBuilder taskObjectSpecBuilder = new ObjectSpecBuilder(planRef);
        taskObjectSpecBuilder.traverseTo("task");

        PropertyCollector.PropertySpec taskPropertySpec = PCUtil.createPropertySpec(
                "DrRecoveryRecoveryTask", new String[]{"info", "userPrompt"});

        PropertyCollector.FilterSpec recoveryTaskFilterSpec = PCUtil.createFilterSpec(
                taskObjectSpecBuilder.build(), new PropertyCollector.PropertySpec[]{taskPropertySpec});

        Promise<PcResult> promise = PCUtil.retrieveProperties(view,
                new PropertyCollector.FilterSpec[]{recoveryTaskFilterSpec});

        return promise.thenApply(pcResult -> {

            // Only objects of the recovery-task type are read. If several are returned, the last
            // one's values remain; if none is returned, progress and prompts stay unset.
            for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
                if ("DrRecoveryRecoveryTask".equals(moRef.getType())) {

                    TaskInfo taskInfo = (TaskInfo) pcResult.getProperty(moRef, "info");
                    RecoveryTask.PromptRecord[] userPrompts =
                            (RecoveryTask.PromptRecord[]) pcResult.getProperty(moRef, "userPrompt");

                    // The task's progress is taken from its TaskInfo, separately from the per-step
                    // progress values.
                    result.setProgress(taskInfo.getProgress());

                    result.setUserPrompts(userPrompts);
                }
            }

            return result;
        });

    }

}
