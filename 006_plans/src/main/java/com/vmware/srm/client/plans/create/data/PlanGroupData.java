package com.vmware.srm.client.plans.create.data;

import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PlanGroupData extends RelatedGroupData {
    /**
     * Public and never set by the constructor, so it stays null until a caller assigns it.
     */
    public GroupInclusionStatus groupInclusionStatus;

    /**
     * Extend the PG data to keep the inclusion status in the plan context.
     */
    public PlanGroupData(RelatedGroupData groupData) {
        // Set props of group data to this object
        setData(groupData.getData());
        setName(groupData.getName());
        setMoRef(groupData.getMoRef());
        setDescription(groupData.getDescription());
        setStatus(groupData.getStatus());
    }

    @Override
    public String toString() {
        return "PlanGroupData {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("groupInclusionStatus = ", groupInclusionStatus), false) +
            StringUtil.indent("\n" +
            "super = " + super.toString(), false) + "\n" + "}";
    }
}
