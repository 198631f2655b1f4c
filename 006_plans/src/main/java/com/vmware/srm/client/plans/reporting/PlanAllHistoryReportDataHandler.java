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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The input is the reference to the report-generation task, not the plan. This handler only reads
 * that task's finished result.
 */
@DrInputType(MoRefData.class)
public class PlanAllHistoryReportDataHandler implements SrmRequestHandler {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PlanAllHistoryReportDataHandler.class);

    @Override
    public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {

        MoRefData generateReportTaskRef = (MoRefData)input;

        // Get the task information and cast to String[]
        return TopologyUtil.getSrmService((SrmServersView)context.view(),
                generateReportTaskRef, false)
        .thenCompose(srmService -> TaskUtil.getTaskInfo(srmService, generateReportTaskRef))
        .thenApply(taskInfo -> {
            // If the task result is not a String array, this cast fails the promise with a
            // ClassCastException.
            String[] taskResult = (String[])taskInfo.result;
            // Lines are joined with the JVM's line separator, so {"a", "b"} becomes "a\nb" on
            // Linux and "a\r\nb" on Windows.
            OperationResult result = new OperationResult();
            // join the result lines and return a string
            StringDrData stringResult = new StringDrData(
                    StringUtils.join(taskResult, System.getProperty("line.separator")));
            result.setResult(stringResult);
            // The logged size is the character count of the joined text, not the number of lines.
            LOGGER.trace("Returning recovery plan history runlog report with size {} based on " +
                    "task [{}].", stringResult.getValue().length(), generateReportTaskRef);
            return result;});
    }
}
