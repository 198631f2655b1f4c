/*
 * Turns the result of a finished report-generation task into one text block. It resolves the SRM
 * service that owns the task reference and reads the task info. It then joins the task's String
 * array result with the platform line separator and returns it in an OperationResult.
 */
package com.vmware.srm.client.plans.steps;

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

@DrInputType(MoRefData.class)
public class StepsReportDataHandler implements SrmRequestHandler {

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      MoRefData generateReportTaskRef = (MoRefData) input;

      return TopologyUtil
            .getSrmService((SrmServersView) context.view(), generateReportTaskRef, false)
            .thenCompose(srmService -> TaskUtil.getTaskInfo(srmService, generateReportTaskRef))
            .thenApply(taskInfo -> {
               // The task result is cast to an array of report lines; for a null array
               // StringUtils.join returns null, so the StringDrData then holds null.
               String[] taskResult = (String[]) taskInfo.result;
               OperationResult result = new OperationResult();
               result.setResult(new StringDrData(StringUtils.join(
                     taskResult, System.getProperty("line.separator"))));
               return result;
            });
   }
}
