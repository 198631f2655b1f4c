/*
 * Holds one recovery plan history entry for display. The constructor copies the raw values from a
 * RecoveryResult and derives localized text from them: the operation label, the status label, the
 * warnings label, a duration in milliseconds with a formatted span, and message arrays for
 * warnings and errors. Each label is looked up through PlanL10N keys. The plain getters and
 * setters let the values be changed afterwards without recomputing the derived text.
 */
package com.vmware.srm.client.plans.history.data;

import com.vmware.dr.client.shared.utils.UnitFormatUtil;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;
import java.util.Date;

/**
 * DTO class that represents one individual recent History item.
 */
public class PlanHistoryItem implements DrData {
    /**
     * A zero-length array has no elements to change, so one instance is shared by every item whose
     * result has no warnings or no errors. Items built by the constructor therefore never hold
     * null lists.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    private String _planName;
    private String _username;
    private String _operation;
    private Date _startTimeAsDate;
    private String _duration;
    /**
     * The duration in milliseconds, kept next to the formatted string so the two hold the same
     * span.
     */
    private long _durationAsNumber;
    private String _status;
    /**
     * Stays null when the result has no warnings, because setWarningsText only assigns it for a
     * positive count.
     */
    private String _warnings;
    private RecoveryResult.ResultState _resultState;
    private int _errorCount;
    private int _warningCount;
    private long _runKey;
    private String[] _errorsList;
    private String[] _warningsList;

    public String getPlanName() {
        return _planName;
    }

    public void setPlanName(String planName) {
        this._planName = planName;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        this._username = username;
    }

    public String getOperation() {
        return _operation;
    }

    public void setOperation(String operation) {
        this._operation = operation;
    }

    public Date getStartTimeAsDate() {
        return _startTimeAsDate;
    }

    public void setStartTimeAsDate(Date startTimeAsDate) {
        this._startTimeAsDate = startTimeAsDate;
    }

    public String getDuration() {
        return _duration;
    }

    public void setDuration(String duration) {
        this._duration = duration;
    }

    public long getDurationAsNumber() {
        return _durationAsNumber;
    }

    public void setDurationAsNumber(long durationAsNumber) {
        this._durationAsNumber = durationAsNumber;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        this._status = status;
    }

    public String getWarnings() {
        return _warnings;
    }

    public void setWarnings(String warnings) {
        this._warnings = warnings;
    }

    public RecoveryResult.ResultState getResultState() {
        return _resultState;
    }

    public void setResultState(RecoveryResult.ResultState resultState) {
        this._resultState = resultState;
    }

    public int getErrorCount() {
        return _errorCount;
    }

    public void setErrorCount(int errorCount) {
        this._errorCount = errorCount;
    }

    public int getWarningCount() {
        return _warningCount;
    }

    public void setWarningCount(int warningCount) {
        this._warningCount = warningCount;
    }

    public long getRunKey() {
        return _runKey;
    }

    public void setRunKey(long runKey) {
        this._runKey = runKey;
    }

    public String[] getErrorsList() {
        return _errorsList;
    }

    public void setErrorsList(String[] errorsList) {
        _errorsList = errorsList;
    }

    public String[] getWarningsList() {
        return _warningsList;
    }

    public void setWarningsList(String[] warningsList) {
        _warningsList = warningsList;
    }

    /**
     * Builds the item from a recovery result, formatting the text fields for display.
     *
     * @param recoveryResult the recovery result to convert
     */
    public PlanHistoryItem(RecoveryResult recoveryResult) {
        this._planName = recoveryResult.planName;
        this._username = recoveryResult.user;
        // A null operation leaves the operation text null.
        this._operation = getRecentHistoryOperationText(recoveryResult.operation);
        // Converts the Calendar start time to a plain Date.
        this._startTimeAsDate = recoveryResult.startTime.getTime();

        // Status text depends on both the result state and the error count. For example, the
        // errors state with zero errors is shown as success.
        setStatusText(recoveryResult.resultState, recoveryResult.errorCount);
        setWarningsText(recoveryResult.warningCount);

        this._resultState = recoveryResult.resultState;
        this._errorCount = recoveryResult.errorCount;
        this._warningCount = recoveryResult.warningCount;
        // Seconds are converted to milliseconds. The long literal makes the product a long even
        // when the seconds value is an int; for example, 90 seconds becomes 90000.
        this._durationAsNumber = recoveryResult.executionTimeInSeconds * 1000L;
        this._duration = UnitFormatUtil.formatTimeSpan(this._durationAsNumber, false);
        this._runKey = recoveryResult.runKey;

        // Each Throwable is reduced to its localized message in the original order. A null array
        // becomes the shared empty array.
        this._warningsList = recoveryResult.warnings == null ? EMPTY_ARRAY : Arrays.stream(recoveryResult.warnings)
                .map(Throwable::getLocalizedMessage).toArray(String[]::new);

        this._errorsList = recoveryResult.errors == null ? EMPTY_ARRAY : Arrays.stream(recoveryResult.errors)
                .map(Throwable::getLocalizedMessage).toArray(String[]::new);
    }

    /**
     * Known operations map to their own label keys, and any other enum value maps to the generic
     * unknown key. A null operation returns null instead of a label.
     */
    private String getRecentHistoryOperationText(RecoveryResult.RecoveryOp operation) {
        String result = null;
        if (operation != null) {
            switch (operation) {
            case test :
                result = PlanL10N.localize("recentHistory.operation.test");
                break;
            case failover :
                result = PlanL10N.localize("recentHistory.operation.failover");
                break;
            case cleanup :
                result = PlanL10N.localize("recentHistory.operation.cleanup");
                break;
            case rollback :
                result = PlanL10N.localize("recentHistory.operation.rollback");
                break;
            case reprotect :
                result = PlanL10N.localize("recentHistory.operation.reprotect");
                break;
            default :
                result = PlanL10N.localize("recentHistory.result.unknown");
                break;
            }
        }
        return result;
    }

    /**
     * Success and warnings share one label. Cancelled has its own label. Errors picks a label by
     * count: more than one uses the format key with the number, so 3 gives errorsFormat with 3.
     * Exactly one uses the singular key, and zero or a negative count falls back to the success
     * label. Any other state gets the unknown-status label.
     */
    private void setStatusText(RecoveryResult.ResultState resultState, int errorCount) {
        switch (resultState) {
        case success:
        case warnings:
            // A run that ended with warnings is still shown as successful
            this._status = PlanL10N.localize("recentHistory.result.success");
            break;

        case cancelled:
            this._status = PlanL10N.localize("recentHistory.result.canceled");
            break;

        case errors:
            if (errorCount > 0) {
                if (errorCount > 1) {
                    this._status = PlanL10N.localize("recentHistory.result.errorsFormat", errorCount);
                } else {
                    this._status = PlanL10N.localize("recentHistory.result.error");
                }
            } else {
                this._status = PlanL10N.localize("recentHistory.result.success");
            }
            break;

        default:
            this._status = PlanL10N.localize("recentHistory.result.unknown.status");
        }
    }

    /**
     * For example, 2 warnings give the format key with 2, and 1 warning gives the singular key.
     * Zero or a negative count sets nothing, so _warnings keeps its previous value, which is null
     * during construction.
     */
    private void setWarningsText(int warningCount) {
        if (warningCount > 0) {
            if (warningCount > 1) {
                this._warnings = PlanL10N.localize("recentHistory.result.warningsFormat", warningCount);
            } else {
                this._warnings = PlanL10N.localize("recentHistory.result.warning");
            }
        }
    }

    @Override
    public String toString() {
        // Each field goes on its own indented line, separated by commas, for log output.
        return "PlanHistoryItem {" +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_planName = ", this._planName), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_username = ", this._username), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_operation = ", this._operation), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_startTimeAsDate = ", this._startTimeAsDate), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_duration = ", this._duration), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_durationAsNumber = ", this._durationAsNumber), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ", this._status), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warnings = ", this._warnings), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_resultState = ", this._resultState), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errorCount = ", this._errorCount), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warningCount = ", this._warningCount), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_runKey = ", this._runKey), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errorsList = ", this._errorsList), false) + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warningsList = ", this._warningsList), false) + 
                "\n}";
    }
}
