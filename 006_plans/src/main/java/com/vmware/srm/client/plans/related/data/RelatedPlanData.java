/*
 * Row data for a related recovery plan, extending PlanData with status, status label and image,
 * protected and recovery site names, the protected site reference and a withSppg flag. Its members
 * are plain getters and setters with no validation. Every field starts as null, or false for the
 * flag, until set. toString renders each field on its own indented line and ends with the PlanData
 * representation.
 */
package com.vmware.srm.client.plans.related.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.srm.client.plans.data.PlanStatusImage;
import com.vmware.srm.client.plans.inventory.data.PlanData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Mutable holder; callers fill it through setters and nothing is computed from the fields.
 */
public class RelatedPlanData extends PlanData {

    private PlanStatus _status;

    private String _statusLabel;

    private PlanStatusImage _statusImage;

    private String _protectedSiteName;

    private String _recoverySiteName;

    /**
     * Reference to the protected site. Only the recovery site's name is held, with no matching
     * reference for it.
     */
    private MoRefData _protectedSiteRef;

    /**
     * Primitive flag, used under its own name; it is false unless setWithSppg(true) is called.
     */
    private boolean _withSppg;

    public PlanStatus getStatus() {
        return _status;
    }

    public void setStatus(PlanStatus status) {
        this._status = status;
    }

    public String getStatusLabel() {
        return _statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this._statusLabel = statusLabel;
    }

    public PlanStatusImage getStatusImage() {
        return _statusImage;
    }

    public void setStatusImage(PlanStatusImage statusImage) {
        this._statusImage = statusImage;
    }

    public String getProtectedSiteName() {
        return _protectedSiteName;
    }

    public void setProtectedSiteName(String protectedSiteName) {
        this._protectedSiteName = protectedSiteName;
    }

    public String getRecoverySiteName() {
        return _recoverySiteName;
    }

    public void setRecoverySiteName(String recoverySiteName) {
        this._recoverySiteName = recoverySiteName;
    }

    public MoRefData getProtectedSiteRef() {
        return _protectedSiteRef;
    }

    public void setProtectedSiteRef(MoRefData protectedSiteRef) {
        this._protectedSiteRef = protectedSiteRef;
    }

    public boolean isWithSppg() {
        return _withSppg;
    }

    public void setWithSppg(boolean withSppg) {
        this._withSppg = withSppg;
    }

    @Override
    public String toString() {
        // Each member line starts with a newline and passes through StringUtil.indent with false.
        // The flag is boxed with Boolean.valueOf so it can go through the same object formatter.
        // The PlanData text is appended last under "super = ".
        return "RelatedPlanData {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSiteName = ",
                        _protectedSiteName), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSiteRef = ",
                        _protectedSiteRef), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoverySiteName = ",
                        _recoverySiteName), false)
                + ","
                + StringUtil.indent(
                        "\n" + StringUtils.toStringMemberObject("_status = ", _status), false)
                + ","
                + StringUtil.indent(
                        "\n" + StringUtils.toStringMemberObject("_statusImage = ", _statusImage),
                        false)
                + ","
                + StringUtil.indent(
                        "\n" + StringUtils.toStringMemberObject("_statusLabel = ", _statusLabel),
                        false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_withSppg = ",
                        Boolean.valueOf(_withSppg)), false)
                + StringUtil.indent("\nsuper = " + super.toString(), false) + "\n}";
    }
}
