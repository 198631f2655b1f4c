/*
 * Common fields of every group spec (name, description, site-local flag, location and replication
 * type), exchanged as DrData. Most accessors are plain, but getLocation rewrites certain location
 * types into a DrFolder reference before returning it and stores that result back in the field.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.specs;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Base Group Spec
 */
public class BaseGroupSpec implements DrData {
    private String _name;
    private String _description;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean _isSiteLocal;
    private MoRefData _location;
    private ReplicationType _replicationtype;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public Boolean getSiteLocal() {
        return _isSiteLocal;
    }
    public void setSiteLocal(Boolean siteLocal) {
       _isSiteLocal = siteLocal;
    }

    /*
     * Replication folder and service instance locations are turned into DrFolder references.
     */
    public MoRefData getLocation() {
        // A replication folder or root folder keeps its value and server GUID and only changes its
        // type to DrFolder; a DrReplicationFolder with value "f-1" becomes a DrFolder with value
        // "f-1".
        if (_location != null && ("DrReplicationFolder".equals(_location.getType())
         || "DrReplicationRootFolder".equals(_location.getType()))) {
            // The converted reference replaces _location, so later calls and toString see the
            // DrFolder form, and the service instance check below no longer matches.
            _location = new MoRefData(ClientUtils.createMoRef(
                "DrFolder", _location.getValue(), _location.getServerGuid()));
        }
        // A service instance location becomes a DrFolder with the fixed value
        // DrReplicationRootFolder, keeping only its server GUID.
        if (_location != null && "DrServiceInstance".equals(_location.getType())) {
            _location = new MoRefData(ClientUtils.createMoRef("DrFolder", "DrReplicationRootFolder",
                _location.getServerGuid()));
        }
        // Returns null when no location was set.
        return _location;
    }
    public void setLocation(MoRefData location) {
       _location = location;
    }

    public ReplicationType getReplicationType() {
        return _replicationtype;
    }

    public void setReplicationType(ReplicationType replicationType) {
        _replicationtype = replicationType;
    }

    /**
     * Prints _location as currently stored, which is the original value until getLocation has
     * converted it.
     */
    @Override
    public String toString() {
        return "BaseGroupSpec {"
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_description = ", _description), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isSiteLocal = ", _isSiteLocal), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_location = ", _location), false) + ","
        + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationtype = ", _replicationtype), false)
        + "\n}";
    }
}
