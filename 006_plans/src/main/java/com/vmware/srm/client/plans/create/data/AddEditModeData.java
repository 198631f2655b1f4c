/*
 * Carries the choice between creating and editing a plan, plus the reference that goes with an
 * edit, through plain getters and setters with no checks between the flag and the reference.
 */
package com.vmware.srm.client.plans.create.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Drdata for storing plan data.
 */
public class AddEditModeData implements DrData {
    // True for editing, false for creating
    private boolean _editMode;

    // Only filled for editing mode
    private MoRefData _moRef;

    public boolean isEditMode() {
        return _editMode;
    }

    public void setEditMode(boolean editMode) {
        _editMode = editMode;
    }

    public MoRefData getMoRef() {
        return _moRef;
    }

    public void setMoRef(MoRefData moRef) {
        _moRef = moRef;
    }

    @Override
    public String toString() {
        // Each field is rendered as a labelled line run through StringUtil.indent, and the lines
        // are joined by a comma and closed by a newline and brace.
        return "AddEditModeData {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_editMode = ", _editMode), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_moRef = ", _moRef), false) + "\n}";
    }
}
