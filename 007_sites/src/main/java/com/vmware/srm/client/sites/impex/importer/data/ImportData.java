/*
 * Requests an import of a stored file by its file name, together with a direction flag.
 * ImpexImportDataHandler reads both values. validate requires only a non-empty file name, and the
 * flag defaults to false.
 */
package com.vmware.srm.client.sites.impex.importer.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class ImportData implements DrData {
    private String _fileName;
    private boolean _changeDirection;

    public ImportData() {
    }

    public ImportData(
                            String fileName,
                            boolean changeDirection) {
        this._fileName = fileName;
        this._changeDirection = changeDirection;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        this._fileName = fileName;
    }

    public boolean getChangeDirection() {
        return _changeDirection;
    }

    public void setChangeDirection(boolean changeDirection) {
        this._changeDirection = changeDirection;
    }

    /**
     * Throws IllegalArgumentException naming fileName when it is null or ""; the direction flag
     * has no constraint.
     */
    public void validate() {
        Validate.notEmpty(_fileName, "fileName");
    }

    public String toString() {
        return "ImportData {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject(
                        "fileName = ", _fileName), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject(
                        "changeDirection = ", _changeDirection), false) + "\n}";
    }

}
