/*
 * Carries the single plan reference needed to remove a plan, set and read through one setter and
 * getter.
 */
package com.vmware.srm.client.plans.create.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Drdata for removing plan.
 */
public class RemovePlanData implements DrData {
    private MoRefData _planMoRef;

    public MoRefData getPlanMoRef() {
        return _planMoRef;
    }

    public void setPlanMoRef(MoRefData moRef) {
        _planMoRef = moRef;
    }

    @Override
    public String toString() {
        // Prints only _planMoRef, indented under the class name and closed by a newline and brace.
        return "RemovePlanData {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_planMoRef = ", _planMoRef), false) + "\n}";
    }
}
