/*
 * Holds the editable properties of a plan: its name, description, location, which site is
 * protected, the local and remote site names and references, and two extra flags. Every field is
 * private and has its own getter and setter, none of which validates input, so any field stays
 * null or false until set. Nothing in the class links one field to another. toString lists all
 * eleven fields in alphabetical order rather than declaration order.
 */
package com.vmware.srm.client.plans.create.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Drdata for storing plan data.
 */
public class EditPlanInfoData implements DrData {
    private String _name;
    private String _description;
    /**
     * The location reference and _locationName are set independently, so nothing here keeps the
     * name in step with the reference.
     */
    private MoRefData _locationRef;
    private String _locationName;
    // True for local site, false for pair
    private boolean _protectedSiteLocal;
    /**
     * Site names and site references live in separate fields, and no setter derives one from the
     * other, so a name and its reference can disagree unless both are set.
     */
    private String _localSiteName;
    private String _remoteSiteName;
    private MoRefData _localSite;
    private MoRefData _remoteSite;
    /**
     * The getter for this flag is isInNoProtectionGroupState, and the setter drops the prefix as
     * setInNoProtectionGroupState.
     */
    private boolean _isInNoProtectionGroupState;
    /**
     * Defaults to false and is reached only through getWithSppg and setWithSppg.
     */
    private boolean _withSppg;

    public String getLocalSiteName() {
        return _localSiteName;
    }
    public void setLocalSiteName(String localSiteName) {
        _localSiteName = localSiteName;
    }

    public String getRemoteSiteName() {
        return _remoteSiteName;
    }
    public void setRemoteSiteName(String remoteSiteName) {
        _remoteSiteName = remoteSiteName;
    }

    public MoRefData getLocalSite() {
        return _localSite;
    }
    public void setLocalSite(MoRefData localSite) {
        _localSite = localSite;
    }

    public MoRefData getRemoteSite() {
        return _remoteSite;
    }
    public void setRemoteSite(MoRefData remoteSite) {
        _remoteSite = remoteSite;
    }

    public String getName() {
        return _name;
    }
    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }
    public void setDescription(String description) {
        _description = description;
    }

    public MoRefData getLocationRef() {
        return _locationRef;
    }
    public void setLocationRef(MoRefData locationRef) {
        _locationRef = locationRef;
    }

    public String getLocationName() {
        return _locationName;
    }
    public void setLocationName(String locationName) {
        _locationName = locationName;
    }

    /**
     * This boolean is read through a get-prefixed method, unlike isInNoProtectionGroupState, so
     * code searching for an is-prefixed name will not find it.
     */
    public boolean getProtectedSiteLocal() {
        return _protectedSiteLocal;
    }
    public void setProtectedSiteLocal(boolean protectedSiteLocal) {
        _protectedSiteLocal = protectedSiteLocal;
    }

    public boolean isInNoProtectionGroupState() {
        return _isInNoProtectionGroupState;
    }
    public void setInNoProtectionGroupState(boolean inNoProtectionGroupState) {
        _isInNoProtectionGroupState = inNoProtectionGroupState;
    }

    public boolean getWithSppg() {
       return _withSppg;
    }
    public void setWithSppg(boolean withSppg) {
       this._withSppg = withSppg;
    }

    @Override
    public String toString() {
        // Builds one labelled, indented line per field, joins them with commas in alphabetical
        // field order, and ends with a newline and closing brace.
        return "EditPlanInfoData {" + StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_description = ", _description), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_isInNoProtectionGroupState = ", _isInNoProtectionGroupState), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_localSite = ", _localSite), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_localSiteName = ", _localSiteName), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_locationName = ", _locationName), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_locationRef = ", _locationRef), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_name = ", _name), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_protectedSiteLocal = ", _protectedSiteLocal), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_remoteSite = ", _remoteSite), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_remoteSiteName = ", _remoteSiteName), false) + "," +
            StringUtil.indent("\n" +
            StringUtils.toStringMemberObject("_withSppg = ", _withSppg), false) + "\n}";
    }
}
