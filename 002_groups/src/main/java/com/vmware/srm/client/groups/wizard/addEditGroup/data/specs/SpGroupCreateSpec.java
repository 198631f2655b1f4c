/*
 * Create spec holding storage policy list items; unlike the other create specs shown, it builds no
 * provider settings.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.client.shared.datastores.data.StoragePolicyListItemData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * SpGroupCreateSpec
 */
public class SpGroupCreateSpec extends BaseGroupCreateSpec {
    /**
     * Only carried and printed; getProviderSettings does not read it.
     */
    private StoragePolicyListItemData[] _policies;

    public StoragePolicyListItemData[] getPolicies() {
        return _policies;
    }

    public void setPolicies(StoragePolicyListItemData[] policies) {
        this._policies = policies;
    }

    /**
     * Always returns null, so any caller reading provider settings from this spec gets null.
     */
    @Override
    public ProtectionGroup.ReplicationProviderGroupSettings getProviderSettings() {
        return null;
    }

    @Override
    public String toString() {
        return "SpGroupCreateSpec {"
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_policies = ", _policies), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
