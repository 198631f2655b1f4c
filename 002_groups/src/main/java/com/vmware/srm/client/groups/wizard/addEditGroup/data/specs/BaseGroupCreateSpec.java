/*
 * Abstract parent of the create specs: it holds the plan choices and requires each subclass to
 * supply its provider-specific settings through getProviderSettings.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * BaseGroupCreateSpec
 */
public abstract class BaseGroupCreateSpec extends BaseGroupSpec {
    /**
     * Public fields, read and written directly rather than through accessors; toString prints all
     * three before the parent's fields.
     */
    public String planToCreate;
    public MoRefData srmSiteToCreatePlan;
    public MoRefData addToPlan;

    /**
     * Each subclass builds its own settings object; SpGroupCreateSpec returns null here.
     */
    public abstract ProtectionGroup.ReplicationProviderGroupSettings getProviderSettings();

    @Override
    public String toString() {
        return "BaseGroupCreateSpec {"
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("planToCreate = ", planToCreate), false) + ","
        + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("srmSiteToCreatePlan = ", srmSiteToCreatePlan), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("addToPlan = ", addToPlan), false)
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
    }
}
