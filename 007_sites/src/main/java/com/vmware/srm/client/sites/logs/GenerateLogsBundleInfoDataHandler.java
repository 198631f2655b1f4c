/*
 * Reads the result of a log generation task and turns it into download information. The SRM
 * service is resolved from the task reference and the task info is fetched from it. The key, type
 * and size of its result are then copied into DownloadLogsData.
 */
package com.vmware.srm.client.sites.logs;

import com.vmware.dr.client.shared.logs.data.DownloadLogsData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.DiagnosticManager;

@DrInputType(MoRefData.class)
public class GenerateLogsBundleInfoDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(
         DrData input,
         SrmRequestContext context) {
      MoRefData generateLogTaskRef = (MoRefData) input;

      return TopologyUtil
         .<SrmService> getSrmService((SrmServersView) context.view(), generateLogTaskRef, false)
         .thenCompose(srmService -> TaskUtil.getTaskInfo(srmService, generateLogTaskRef))
         .thenApply(taskInfo -> {
            // The cast assumes the task result is a SystemLogBundleInfo; a result of another type
            // throws ClassCastException here, and a null result fails on getKey below.
            DiagnosticManager.SystemLogBundleInfo result = (DiagnosticManager.SystemLogBundleInfo) taskInfo.result;
            DownloadLogsData downloadData = new DownloadLogsData();
            downloadData.setKey(result.getKey());
            downloadData.setType(result.getType());
            downloadData.setSize(result.getSize());

            return downloadData;
         });
   }

}
