/*
 * Create spec that lists VMs to add. getProviderSettings puts them into a replication provider
 * GroupSettings as associated VMs, and toShortString reports their count.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * HbrGroupCreateSpec
 */
public class HbrGroupCreateSpec extends BaseGroupCreateSpec {
    private MoRefData[] _vmsToAdd;

    public MoRefData[] getVmsToAdd() {
        return _vmsToAdd;
    }

    public void setVmsToAdd(MoRefData[] vmsToAdd) {
        this._vmsToAdd = vmsToAdd;
    }

    @Override
    public ProtectionGroup.ReplicationProviderGroupSettings getProviderSettings() {
        GroupSettings hbrGroupSettings = new GroupSettings();
        // The array is assigned by reference, and null stays null.
        hbrGroupSettings.associatedVm = _vmsToAdd;
        return hbrGroupSettings;
    }

    @Override
    public String toString() {
        return "HbrGroupCreateSpec {"
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmsToAdd = ", _vmsToAdd), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }

    /**
     * Requires _vmsToAdd to be set, because length is read without a null check; two VMs give "HBR
     * PG contains 2 VMs."
     */
    public String toShortString() {
        return String.format("HBR PG contains %s VMs.", _vmsToAdd.length);
    }
}
