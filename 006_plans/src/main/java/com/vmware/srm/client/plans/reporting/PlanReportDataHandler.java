package com.vmware.srm.client.plans.reporting;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This follows the runlog handler's flow, but the task result is a DetailedRecoveryResult, and its
 * xmlData holds the report lines.
 */
@DrInputType(MoRefData.class)
public class PlanReportDataHandler implements SrmRequestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlanReportDataHandler.class);

    @Override
    public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {

        MoRefData generateReportTaskRef = (MoRefData)input;

        // Get the task information and cast to DetailedRecoveryResult
        return TopologyUtil.getSrmService((SrmServersView)context.view(),
                generateReportTaskRef, false)
            .thenCompose(srmService -> TaskUtil.getTaskInfo(srmService, generateReportTaskRef))
            .thenApply(taskInfo -> {
            // A result of another type fails the promise here. A null result passes the cast, but
            // then reading xmlData throws a NullPointerException.
            RecoveryHistoryManager.DetailedRecoveryResult taskResult =
                    (RecoveryHistoryManager.DetailedRecoveryResult) taskInfo.result;
            // The XML lines are joined with the platform line separator. An empty xmlData array
            // yields an empty string.
            OperationResult result = new OperationResult();
            // join the lines of the XML and return a string
            StringDrData stringResult = new StringDrData(
                    StringUtils.join(taskResult.xmlData, System.getProperty("line.separator")));
            result.setResult(stringResult);
            // The logged size is the character count of the joined XML, not the number of lines.
            LOGGER.trace("Returning recovery plan history report with size {} based on task [{}].",
                    stringResult.getValue().length(), generateReportTaskRef);
            return result;});
    }
}
