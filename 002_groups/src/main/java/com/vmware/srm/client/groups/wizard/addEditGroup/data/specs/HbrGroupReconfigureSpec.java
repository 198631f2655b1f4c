/*
 * Reconfigure spec that adds two VM arrays, the VMs to remove and the VMs to add on reconfigure,
 * to the group reference and flags of BaseGroupReconfigureSpec. It builds no provider settings;
 * the arrays are only held and printed.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * HbrGroupReconfigureSpec
 */
public class HbrGroupReconfigureSpec extends BaseGroupReconfigureSpec {
    /**
     * Both arrays are null until set, and the setters store the caller's arrays by reference.
     */
    private MoRefData[] _vmsToRemoveOnReconfigure;
    private MoRefData[] _vmsToAddOnReconfigure;

    public MoRefData[] getVmsToAddOnReconfigure() {
        return _vmsToAddOnReconfigure;
    }

    public void setVmsToAddOnReconfigure(MoRefData[] vmsToAddOnReconfigure) {
        this._vmsToAddOnReconfigure = vmsToAddOnReconfigure;
    }

    public MoRefData[] getVmsToRemoveOnReconfigure() {
        return _vmsToRemoveOnReconfigure;
    }

    public void setVmsToRemoveOnReconfigure(MoRefData[] vmsToRemoveOnReconfigure) {
        this._vmsToRemoveOnReconfigure = vmsToRemoveOnReconfigure;
    }

    /**
     * Prints the removals before the additions, then the parent's output under "super =".
     */
    @Override
    public String toString() {
        return "HbrGroupReconfigureSpec {"
        + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsToRemoveOnReconfigure = ", _vmsToRemoveOnReconfigure), false) + ","
        + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_vmsToAddOnReconfigure = ", _vmsToAddOnReconfigure), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
