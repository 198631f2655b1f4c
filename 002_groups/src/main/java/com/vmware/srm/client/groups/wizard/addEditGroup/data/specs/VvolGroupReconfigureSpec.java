/*
 * Reconfigure spec carrying replication group data on top of the base reconfigure fields; unlike
 * VvolGroupCreateSpec, it holds the array without converting the entries to IDs.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolReplicationGroupData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * VvolGroupReconfigureSpec
 */
public class VvolGroupReconfigureSpec extends BaseGroupReconfigureSpec {
    /**
     * Null until set; the setter stores the caller's array by reference, and toString prints it
     * before the parent's fields.
     */
    private VvolReplicationGroupData[] _replicationGroupData;

    public VvolReplicationGroupData[] getReplicationGroupData() {
        return _replicationGroupData;
    }

    public void setReplicationGroupData(VvolReplicationGroupData[] replicationGroupData) {
        this._replicationGroupData = replicationGroupData;
    }

    @Override
    public String toString() {
        return "VvolGroupReconfigureSpec {"
        + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_replicationGroupData = ", _replicationGroupData), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
