/*
 * Reads the finished result of a history task and converts it into a list of display items. The
 * handler resolves the SRM service for the task reference and fetches the task info. It casts the
 * task result to an array of RecoveryResult and wraps each element in a PlanHistoryItem, keeping
 * the array order.
 */
package com.vmware.srm.client.plans.history;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.plans.history.data.PlanHistoryItem;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;

/**
 * Handler that returns a collection of {@link PlanHistoryItem} objects from a plan history task.
 */
@DrInputType(MoRefData.class)
public class RecoveryPlanRecentHistoryDataHandler implements SrmRequestHandler {

    @Override
    public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
        MoRefData historyTaskRef = (MoRefData)input;
        return TopologyUtil.getSrmService((SrmServersView)context.view(), historyTaskRef, false)
                .thenCompose(srmService -> TaskUtil.getTaskInfo(srmService, historyTaskRef))
                .thenApply(taskInfo -> {
                    // The cast assumes the task is a history-window task. A task with any other
                    // result type throws ClassCastException here.
                    RecoveryResult[] results = (RecoveryResult[])taskInfo.result;
                    DrDataList<PlanHistoryItem> drDataList = new DrDataList<>();

                    // A null or empty result returns DrDataList.empty(), and the list created
                    // above is discarded.
                    if (results == null || results.length == 0) {
                        return DrDataList.empty();
                    }

                    for (RecoveryResult recoveryResult : results) {
                        PlanHistoryItem planHistoryItem = new PlanHistoryItem(recoveryResult);
                        drDataList.add(planHistoryItem);
                    }
                    return drDataList;
                });
    }
}
