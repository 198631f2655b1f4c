/*
 * Reports the outcome for one array pair: its key and pairKey together with the OperationResult of
 * processing it. Unlike the request beans in this package, it has no validate method, so any field
 * may be null.
 */
package com.vmware.srm.client.sites.impex.importer.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ImportArrayPairResultData implements DrData {
    private String _key;
    private String _pairKey;
    /**
     * Carries the per-pair result; it may be null when the object is built with the no-arg
     * constructor.
     */
    private OperationResult _operationResult;

    public ImportArrayPairResultData() {
    }

    public ImportArrayPairResultData(String key, String pairKey, OperationResult operationResult) {
        this._key = key;
        this._pairKey = pairKey;
        this._operationResult = operationResult;
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        this._key = key;
    }

    public String getPairKey() {
        return _pairKey;
    }

    public void setPairKey(String pairKey) {
        this._pairKey = pairKey;
    }

    public OperationResult getOperationResult() {
        return _operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this._operationResult = operationResult;
    }

    /**
     * Prints key, pairKey and the nested operation result, each on its own indented line.
     */
    public String toString() {
        return "ImportArrayPairResultData {"
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_key = ", _key), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_pairKey = ", _pairKey), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_operationResult = ", _operationResult), false) + "\n}";
    }

}
