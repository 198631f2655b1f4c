/*
 * Pairs a plan's recovery state with a plan status and the label and image shown for it. Equality
 * and hashing use only the recovery state and plan status. Two objects that differ only in label
 * or image therefore compare equal and share a hash code.
 */
package com.vmware.srm.client.plans.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Objects;

public class BasePlanStatusInfo implements DrData {

    private RecoveryPlan.RecoveryState _recoveryState;
    private PlanStatus _planStatus;
    private String _planStatusLabel;
    private PlanStatusImage _planStatusImage;

    public RecoveryPlan.RecoveryState getRecoveryState() {
        return _recoveryState;
    }

    public void setRecoveryState(RecoveryPlan.RecoveryState recoveryState) {
        this._recoveryState = recoveryState;
    }

    public PlanStatus getPlanStatus() {
        return _planStatus;
    }

    public void setPlanStatus(PlanStatus planStatus) {
        this._planStatus = planStatus;
    }

    public String getPlanStatusLabel() {
        return _planStatusLabel;
    }

    public void setPlanStatusLabel(String planStatusLabel) {
        this._planStatusLabel = planStatusLabel;
    }

    public PlanStatusImage getPlanStatusImage() {
        return _planStatusImage;
    }

    public void setPlanStatusImage(PlanStatusImage planStatusImage) {
        this._planStatusImage = planStatusImage;
    }

    /**
     * Requires an exact class match, so a subclass instance never equals a BasePlanStatusInfo even
     * when the values match.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BasePlanStatusInfo that = (BasePlanStatusInfo) obj;
        // Compares the two enum fields with ==, which for enum values is identity and also treats
        // two nulls as equal.
        return _recoveryState == that._recoveryState &&
                _planStatus == that._planStatus;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes;
        // the label and image are left out.
        return Objects.hash(_recoveryState, _planStatus);
    }

    @Override
    public String toString() {
        // Prints all four fields, including the label and image that equals ignores.
        return "BasePlanStatusInfo {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_recoveryState = ", _recoveryState), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_planStatus = ", _planStatus), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_planStatusLabel = ", _planStatusLabel), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_planStatusImage = ", _planStatusImage), false) + "\n}";
    }
}
