/*
 * Names the plan whose summary is requested and whether replication data should be included. It
 * can be filled by the two-argument constructor, or by the no-argument constructor followed by the
 * setters.
 */
package com.vmware.srm.client.plans.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * the drdata is used for requesting plan summary info for a specific plan.
 *
 */
public class PlanSummaryRequestData implements DrData {
    private MoRefData _planMoRef;
    /**
     * Explicitly false, so a request built with the no-argument constructor leaves replication out
     * until setWithReplication(true) is called.
     */
    private boolean   _withReplication  = false;

    public MoRefData getPlanMoRef() {
        return _planMoRef;
    }

    public void setPlanMoRef(MoRefData planMoRef) {
        this._planMoRef = planMoRef;
    }

    public boolean isWithReplication() {
        return _withReplication;
    }

    public void setWithReplication(boolean includeReplication) {
        this._withReplication = includeReplication;
    }

    public PlanSummaryRequestData() {

    }

    public PlanSummaryRequestData(MoRefData plan, boolean withReplication) {
        this._planMoRef = plan;
        this._withReplication = withReplication;
    }

    @Override
    public String toString() {
        // Prints the plan reference and the replication flag, each indented on its own line.
        return "PlanSummaryRequestData {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_planMoRef = ", _planMoRef), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_withReplication = ", _withReplication), false) + "\n" + "}";
    }
}
