/*
 * Request data naming a VC, its peer VC and an SRM server by guid. Only the VC guid is enforced by
 * validate, so the peer and SRM guids may be null. toString prints each field on its own indented
 * line.
 */
package com.vmware.srm.client.sites.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

/**
 * Input data for the pair summary site issues data handler.
 */
public class PairSummarySiteIssuesRequestData implements DrData {
    private String _vcGuid;
    private String _peerVcGuid;
    private String _srmGuid;

    /**
     * Validate.notEmpty throws IllegalArgumentException when vcGuid is null or empty. The other
     * two guids are not checked.
     */
    public void validate() {
        Validate.notEmpty(_vcGuid, "vcGuid");
    }

    public String getSrmGuid() {
        return _srmGuid;
    }

    public void setSrmGuid(String srmGuid) {
        this._srmGuid = srmGuid;
    }

    public String getVcGuid() {
        return _vcGuid;
    }

    public void setVcGuid(String vcGuid) {
        this._vcGuid = vcGuid;
    }

    public String getPeerVcGuid() {
        return _peerVcGuid;
    }

    public void setPeerVcGuid(String peerVcGuid) {
        this._peerVcGuid = peerVcGuid;
    }

    @Override
    public String toString() {
        // The peer VC guid is printed under the label _pairVcGuid, not under the field's own name.
        return "PairSummarySiteIssuesRequestData {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_srmGuid = ", _srmGuid), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcGuid = ", _vcGuid), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_pairVcGuid = ", _peerVcGuid), false)
                + "\n" + "}";
    }
}
