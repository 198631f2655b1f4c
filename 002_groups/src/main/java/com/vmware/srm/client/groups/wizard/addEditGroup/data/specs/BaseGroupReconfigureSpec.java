/*
 * Reconfigure spec for an existing group: a group reference, a protect-VMs flag and a list of VMs
 * to unprotect, on top of the common fields of BaseGroupSpec. It is concrete, so it can be used
 * directly or extended with provider-specific members.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

/**
 * BaseGroupReconfigureSpec
 */
public class BaseGroupReconfigureSpec extends BaseGroupSpec {
    private MoRefData _groupRef;
    /**
     * A primitive, so it defaults to false when never set.
     */
    private boolean _protectVms;
    /**
     * Null until set; the setter stores the caller's list itself, so later changes to that list
     * show here.
     */
    private List<MoRefData> _vmsToUnprotect;

    public MoRefData getGroupRef() {
        return _groupRef;
    }

    public void setGroupRef(MoRefData groupRef) {
        this._groupRef = groupRef;
    }

    public boolean getProtectVms() {
        return _protectVms;
    }

    public void setProtectVms(boolean value) {
        _protectVms = value;
    }

    public List<MoRefData> getVmsToUnprotect() {
        return _vmsToUnprotect;
    }

    public void setVmsToUnprotect(List<MoRefData> vms) {
        _vmsToUnprotect = vms;
    }

    /**
     * Prints these three fields, then the parent's output nested under "super =".
     */
    @Override
    public String toString() {
        return "BaseGroupReconfigureSpec {"
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupRef = ", _groupRef), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectVms = ", _protectVms), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmsToUnprotect = ", _vmsToUnprotect), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
