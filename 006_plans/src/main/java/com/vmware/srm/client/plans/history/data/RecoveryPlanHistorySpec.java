package com.vmware.srm.client.plans.history.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Spec object used to retrieve recovery plan history.
 */
public class RecoveryPlanHistorySpec implements DrData {

    private Date _startDate;
    private Date _endDate;
    private MoRefData _contextMoRef;

    public Date getStartDate() {
        return this._startDate;
    }

    public void setStartDate(Date startDate) {
        this._startDate = startDate;
    }

    public Date getEndDate() {
        return this._endDate;
    }

    public void setEndDate(Date endDate) {
        this._endDate = endDate;
    }

    /**
     * Builds a new Calendar in the default time zone on every call, so callers may change it
     * without affecting the spec.
     */
    public Calendar getCalendarStartDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(this._startDate);
        return c;
    }

    public Calendar getCalendarEndDate() {
        // One calendar day minus 1 ms is added. An end date at 00:00:00.000 becomes 23:59:59.999
        // of that same day, which makes the whole end day part of the window.
        Calendar c = Calendar.getInstance();
        // Move to the last millisecond of the end day (one day minus 1 ms)
        c.setTime(this._endDate);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c;
    }

    public MoRefData getContextMoRef() {
        return this._contextMoRef;
    }

    public void setContextMoRef(MoRefData contextMoRef) {
        this._contextMoRef = contextMoRef;
    }

    @Override
    public String toString() {
        return "RecoveryPlanHistorySpec {" +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_startDate = ", this._startDate), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_endDate = ", this._endDate), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_contextMoRef = ", this._contextMoRef), false) + 
                "\n}";
    }
}
