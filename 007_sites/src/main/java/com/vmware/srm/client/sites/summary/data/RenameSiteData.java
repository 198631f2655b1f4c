/*
 * Request data for renaming a site: it pairs the site's guid with the new name and does no
 * validation, so either value may be null. toString prints both fields on separate indented lines
 * inside braces.
 */
package com.vmware.srm.client.sites.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RenameSiteData implements DrData {

    private String _guid;
    private String _newName;

    /**
     * Returns The SRM guid of the site
     */
    public String getGuid() {
        return _guid;
    }

    /**
     * Set The SRM guid of the site
     */
    public void setGuid(String guid) {
        this._guid = guid;
    }

    /**
     * Returns new name
     */
    public String getNewName() {
        return _newName;
    }

    /**
     * Set new name
     */
    public void setNewName(String newName) {
        this._newName = newName;
    }

    @Override
    public String toString() {
        return "RenameSiteData {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_guid = ", _guid), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_newName = ", _newName), false) + "\n"
                + "}";
    }
}
