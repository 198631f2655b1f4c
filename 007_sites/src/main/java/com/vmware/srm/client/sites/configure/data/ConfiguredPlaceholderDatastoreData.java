/*
 * Holds one placeholder datastore for display as a DrData value: its reference, name, visibility
 * text and overall status, with plain accessors and a multi-line toString.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.client.shared.datastores.data.DatastoreOverallStatus;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Mutable bean: nothing is validated, so any field may be null.
 */
public class ConfiguredPlaceholderDatastoreData implements DrData {

    private ManagedObjectReference _moRef;   // datastore managed object reference
    private String _name;
    /**
     * Free text stored as given; no format is enforced here.
     */
    private String _visibleTo;
    private DatastoreOverallStatus _overallStatus;

    /**
     * Leaves every field null; values come only through the setters.
     */
    public ConfiguredPlaceholderDatastoreData() {
    }

    /**
     * Stores the arguments as given, with no checks.
     */
    public ConfiguredPlaceholderDatastoreData(ManagedObjectReference moRef,
                                              String name,
                                              String visibleTo,
                                              DatastoreOverallStatus overallStatus) {
        this._moRef = moRef;
        this._name = name;
        this._visibleTo = visibleTo;
        this._overallStatus = overallStatus;
    }

    public ManagedObjectReference getMoRef() {
        return _moRef;
    }

    public void setMoRef(ManagedObjectReference moRef) {
        this._moRef = moRef;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getVisibleTo() {
        return _visibleTo;
    }

    public void setVisibleTo(String visibleTo) {
        this._visibleTo = visibleTo;
    }

    public DatastoreOverallStatus getOverallStatus() {
        return _overallStatus;
    }

    public void setOverallStatus(DatastoreOverallStatus overallStatus) {
        this._overallStatus = overallStatus;
    }

    /**
     * Prints each field on its own indented line through StringUtils.toStringMemberObject,
     * separated by commas, and puts the closing brace on a new line; null fields are passed to
     * that helper as they are.
     */
    @Override
    public String toString() {
        return "ConfiguredPlaceholderDatastoreData {" +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ", _moRef), false)
                + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false)
                + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_visibleTo = ", _visibleTo), false)
                + "," +
                StringUtil.indent("\n" + StringUtils.toStringMemberObject("_overallStatus = ", _overallStatus), false)
                + "\n}";
    }
}
