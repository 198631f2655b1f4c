/*
 * Describes an array manager for import: its name, storage adapter name, raw connection specs,
 * user credentials and a local flag. The object can be filled through setters or the full
 * constructor. Its contents are checked only when validate is called. toString masks the password,
 * so the object can be logged.
 */
package com.vmware.srm.client.sites.impex.importer.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

import org.apache.commons.lang.Validate;

public class ImportArrayManagerData implements DrData {
    private String _name;
    private String _storageAdapterName;
    /**
     * The list is stored as given, without a copy, so later changes by the caller show through
     * this object.
     */
    private List<String> _rawConnectionSpecs;
    private String _userName;
    private String _password;
    /**
     * Defaults to false when the no-arg constructor is used and the setter is never called.
     */
    private boolean _local;

    public ImportArrayManagerData() {
    }

    public ImportArrayManagerData(String name,
                                  String storageAdapterName,
                                  List<String> rawConnectionSpecs,
                                  String userName,
                                  String password,
                                  boolean local) {
        this._name = name;
        this._storageAdapterName = storageAdapterName;
        this._rawConnectionSpecs = rawConnectionSpecs;
        this._userName = userName;
        this._password = password;
        this._local = local;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getStorageAdapterName() {
        return _storageAdapterName;
    }

    public void setStorageAdapterName(String storageAdapterName) {
        this._storageAdapterName = storageAdapterName;
    }

    public List<String> getRawConnectionSpecs() {
        return _rawConnectionSpecs;
    }

    public void setRawConnectionSpecs(List<String> rawConnectionSpecs) {
        this._rawConnectionSpecs = rawConnectionSpecs;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public boolean isLocal() {
        return _local;
    }

    public void setLocal(boolean local) {
        this._local = local;
    }

    /**
     * Each check throws IllegalArgumentException from commons-lang Validate, naming the field, and
     * the first failing check stops the rest; for example, a name of "" fails with "name" before
     * the adapter name is looked at.
     */
    public void validate() {
        Validate.notEmpty(_name, "name");
        Validate.notEmpty(_storageAdapterName, "storageAdapterName");
        // The list must be non-null and hold at least one entry, and the next line also rejects
        // null entries in it.
        Validate.notEmpty(_rawConnectionSpecs, "rawConnectionSpec");
        Validate.noNullElements(_rawConnectionSpecs, "rawConnectionSpec element");
        Validate.notEmpty(_userName, "userName");
        // The password is only required to be non-null, unlike the other strings, which must also
        // be non-empty.
        Validate.notNull(_password, "password");
    }

    /**
     * The password is printed as "***" in place of its value; any new credential field added here
     * needs the same masking to keep it out of logs.
     */
    public String toString() {
        return "ImportArrayManagerData {"
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_name = ", _name), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_storageAdapterName = ", _storageAdapterName), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_rawConnectionSpecs = ", _rawConnectionSpecs), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_userName = ", _userName), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_password = ", "***"), false) + ","
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_local = ", _local), false) + "\n}";
    }

}
