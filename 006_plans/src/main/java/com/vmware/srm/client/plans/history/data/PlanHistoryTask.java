/*
 * Carries the task reference that RecoveryPlanHistoryTaskDataHandler returns to the client. The
 * reference is null when no history entries fall inside the requested window.
 */
package com.vmware.srm.client.plans.history.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * DTO class for result of
 * {@link com.vmware.srm.client.plans.history.RecoveryPlanHistoryTaskDataHandler}.
 */
public class PlanHistoryTask implements DrData {
    /**
     * When set, it wraps the task reference that the client later passes to
     * RecoveryPlanRecentHistoryDataHandler to read the items.
     */
    private MoRefData _taskMoRef;

    public MoRefData getTaskMoRef() {
        return this._taskMoRef;
    }

    public void setTaskMoRef(MoRefData taskMoRef) {
        this._taskMoRef = taskMoRef;
    }

    @Override
    public String toString() {
        return "PlanHistoryTask {" +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_taskMoRef = ", this._taskMoRef), false) + 
                "\n}";
    }
}
