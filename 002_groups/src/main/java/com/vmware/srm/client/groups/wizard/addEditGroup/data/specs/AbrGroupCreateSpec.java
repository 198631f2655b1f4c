/*
 * Create spec that carries an array pair and its datastores. getProviderSettings packs both into a
 * storage provider GroupSettings for the creation request, and toShortString gives a one-line
 * summary.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupSettings;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class AbrGroupCreateSpec extends BaseGroupCreateSpec {

    private MoRefData _arrayPair;
    private MoRefData[] _datastores;

    public MoRefData[] getDatastores() {
        return _datastores;
    }

    public void setDatastores(MoRefData[] datastores) {
        this._datastores = datastores;
    }

    public MoRefData getArrayPair() {
        return _arrayPair;
    }

    public void setArrayPair(MoRefData pair) {
        _arrayPair = pair;
    }

    @Override
    public ProtectionGroup.ReplicationProviderGroupSettings getProviderSettings() {
        // Both fields are assigned by reference, so the settings share the spec's datastore array,
        // and a null field stays null.
        GroupSettings abrGroupSettings = new GroupSettings();
        abrGroupSettings.array = _arrayPair;
        abrGroupSettings.datastore = _datastores;
        return abrGroupSettings;
    }

    @Override
    public String toString() {
        return "AbrGroupCreateSpec {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayPair = ", _arrayPair), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datastores = ", _datastores), false)
            + StringUtil.indent("\nsuper = " + super.toString(), false)
            + "\n}";
    }

    /**
     * Requires both _datastores and _arrayPair to be set, because length and getValue are read
     * without null checks; three datastores give "ABR PG contains 3 datastores." followed by the
     * array value.
     */
    public String toShortString() {
        return String.format("ABR PG contains %s datastores. Array: '%s'.",
                _datastores.length, _arrayPair.getValue());
    }

}
