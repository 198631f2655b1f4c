/*
 * Identifies one array pair to import by its key and pairKey. validate requires both values to be
 * present and non-empty. toString prints both fields on indented lines.
 */
package com.vmware.srm.client.sites.impex.importer.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class ImportArrayPairData implements DrData {
    private String key;
    private String pairKey;

    public ImportArrayPairData() {
    }

    public ImportArrayPairData(String key, String pairKey) {
        this.key = key;
        this.pairKey = pairKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPairKey() {
        return pairKey;
    }

    public void setPairKey(String pairKey) {
        this.pairKey = pairKey;
    }

    /**
     * Throws IllegalArgumentException naming the first field that is null or empty; key is checked
     * before pairKey.
     */
    public void validate() {
        Validate.notEmpty(key, "key");
        Validate.notEmpty(pairKey, "pairKey");
    }

    public String toString() {
        return "ImportArrayPairData {"
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "key = ", key), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "pairKey = ", pairKey), false) + "\n}";
    }

}
