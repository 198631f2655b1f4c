/*
 * Reconfigure spec that adds a datastore array to the fields inherited from
 * BaseGroupReconfigureSpec; it builds no provider settings and only holds the array.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * AbrGroupReconfigureSpec
 */
public class AbrGroupReconfigureSpec extends BaseGroupReconfigureSpec {
    private MoRefData[] _datastores;

    public MoRefData[] getDatastores() {
        return _datastores;
    }

    public void setDatastores(MoRefData[] datastores) {
        _datastores = datastores;
    }

    /**
     * The output nests the parent's toString under "super =", indented one level.
     */
    @Override
    public String toString() {
        return "AbrGroupReconfigureSpec {"
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datastores = ", _datastores), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
