/*
 * Holds the values sent in plan context to open a group dialog: the group type name, whether the
 * plan is being edited, whether the protected site is local, and, when editing, the context
 * reference. Its four fields are independent, with plain setters and getters and no checks between
 * them, so an edit request can still carry a null context reference.
 */
package com.vmware.srm.client.plans.create.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * DrData used to communicate in plan context
 */
public class RequestPlanGroupData implements DrData {
    // groupType: Name of the group dialog to be opened
    private String _groupType;
    private boolean _editMode;
    /**
     * Set through setProtectionSiteLocal, whose parameter is named isLocalSiteSelected.
     */
    private boolean _protectionSiteLocal;

    // Only provided if in edit mode. Provides the moRef of the context
    private MoRefData _contextMoRef;

    public MoRefData getContextMoRef() {
        return _contextMoRef;
    }
    public void setContextMoRef(MoRefData contextMoRef) {
        _contextMoRef = contextMoRef;
    }

    public boolean isEditMode() {
        return _editMode;
    }
    public void setEditMode(boolean editMode) {
        _editMode = editMode;
    }

    public boolean isProtectionSiteLocal() {
        return _protectionSiteLocal;
    }
    public void setProtectionSiteLocal(boolean isLocalSiteSelected) {
        this._protectionSiteLocal = isLocalSiteSelected;
    }

    public String getGroupType() {
        return _groupType;
    }
    public void setGroupType(String groupType) {
        this._groupType = groupType;
    }

    @Override
    public String toString() {
        // Lists the four fields in declaration order, each labelled and indented on its own line
        // and joined by commas.
        return "RequestPlanGroupData {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_groupType = ", _groupType), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_editMode = ", _editMode), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_protectionSiteLocal = ", _protectionSiteLocal), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_contextMoRef = ", _contextMoRef), false) + "\n}";
    }
}
