/*
 * Holds a task step outcome: a task reference stored as the next task and a list of faults. It is
 * a plain bean with a no-arg constructor and setters, so either field may be null. toString prints
 * each field on its own indented line.
 */
package com.vmware.srm.client.sites.impex.importer.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ImpexTaskResult implements DrData {
    private MoRefData _nextTask;
    private List<DrFault> _errors;

    public ImpexTaskResult() {
    }

    public ImpexTaskResult(
            MoRefData nextTask,
            List<DrFault> errors) {
        this._nextTask = nextTask;
        this._errors   = errors;
    }

    public MoRefData getNextTask() {
        return _nextTask;
    }

    public void setNextTask(MoRefData nextTask) {
        this._nextTask = nextTask;
    }

    public List<DrFault> getErrors() {
        return _errors;
    }

    public void setErrors(List<DrFault> errors) {
        this._errors = errors;
    }

    /**
     * Each field goes through toStringMemberObject and is indented, so nested objects print as
     * indented blocks between the braces.
     */
    public String toString() {
        return "ImpexTaskResult {"
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_nextTask = ", _nextTask), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_errors = ", _errors), false) + "\n}";
    }
}
