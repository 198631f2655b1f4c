/*
 * Create spec holding replication group data. getProviderSettings maps each entry to its
 * replication group ID and packs the IDs into a provider GroupSettings.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol.VvolReplicationGroupData;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.vvolProvider.GroupSettings;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * Helper class to create VvolGroupSettings
 */
public class VvolGroupCreateSpec extends BaseGroupCreateSpec {
    private VvolReplicationGroupData[] _replicationGroupData;

    public VvolReplicationGroupData[] getReplicationGroupData() {
        return _replicationGroupData;
    }

    public void setReplicationGroupData(VvolReplicationGroupData[] replicationGroupData) {
        this._replicationGroupData = replicationGroupData;
    }

    @Override
    public ProtectionGroup.ReplicationProviderGroupSettings getProviderSettings() {
        GroupSettings vvolGroupSettings = new GroupSettings();
        // ArrayUtils.isEmpty is true for both null and zero length, so either case returns
        // settings whose replicationGroups is left unset rather than an empty array.
        if (ArrayUtils.isEmpty(_replicationGroupData)) {
            return vvolGroupSettings;
        }
        // The order follows the input, so three entries give a three-element ReplicationGroupId
        // array, each element from getReplicationGroup on the matching entry. Entries must be
        // non-null, since the method is called on each one.
        vvolGroupSettings.replicationGroups = Arrays.stream(_replicationGroupData)
                                        .map(VvolReplicationGroupData::getReplicationGroup)
                                        .toArray(ReplicationGroupId[]::new);

        return vvolGroupSettings;
    }

    @Override
    public String toString() {
        return "VvolGroupCreateSpec {"
        + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_replicationGroupData = ", _replicationGroupData), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
