/*
 * Carries a plan reference, a protected VM id and candidate dependent VM ids as one request
 * payload, with a multi-line toString.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Plain bean with no checks. Fields start null, and the array is stored and returned as the same
 * reference, without copying.
 */
public class DependentVmsValidationData implements DrData {
    private MoRefData _planRef;
    private String _protectedVmId;
    /**
     * Null and empty arrays are both stored as given.
     */
    private String[] _dependentVmIds;

    public MoRefData getPlanRef() {
        return _planRef;
    }

    public void setPlanRef(MoRefData planRef) {
        this._planRef = planRef;
    }

    public String getProtectedVmId() {
        return _protectedVmId;
    }

    public void setProtectedVmId(String protectedVmId) {
        this._protectedVmId = protectedVmId;
    }

    public String[] getDependentVmIds() {
        return _dependentVmIds;
    }

    public void setDependentVmIds(String[] dependentVmIds) {
        this._dependentVmIds = dependentVmIds;
    }

    @Override
    public String toString() {
        // Formats the three fields on indented lines and passes the id array to
        // toStringMemberObject as a whole.
        return "DependentVmsValidationData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_planRef = ", _planRef), false) +  ","
                                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedVmId = ", _protectedVmId), false) +  ","
                                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_dependentVmIds = ", _dependentVmIds), false) 
               + "\n}";
    }
}
