/*
 * Exports one VM of a VM protection group, written as a VmProtectionGroupProperties element. For a
 * protected VM it carries the placeholder folder, host and resource pool ids plus nested recovery
 * location settings. For an unprotected VM only the id is set, and the other fields stay at their
 * defaults.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.groups.recovery.IeRecoveryLocationSettings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One VM of a VM protection group: its id, whether it is protected, and for a protected VM the
 * placeholder location (folder, host, resource pool ids) and recovery location settings.
 */
@XmlType(propOrder = {"id", "vmProtected", "folder", "host", "resourceGroup", "recoverySettings"})
@XmlRootElement(name = "VmProtectionGroupProperties")
public class IeVmProtectionGroupProperties extends Configurable {

    private static final long serialVersionUID = 1L;

    private String id;
    // A primitive boolean, so a VM created with only an id reads as unprotected (false).
    private boolean vmProtected;
    // These three ids are only meaningful when vmProtected is true, and otherwise stay null.
    private String folder;
    private String host;
    private String resourceGroup;
    private IeRecoveryLocationSettings recoverySettings;

    public IeVmProtectionGroupProperties() {
    }

    // An unprotected VM of the group: only its id.
    public IeVmProtectionGroupProperties(String id) {
        // vmProtected stays false and the location fields stay null.
        this.id = id;
    }

    @XmlElement(required = false)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVmProtected() {
        return vmProtected;
    }

    public void setVmProtected(boolean vmProtected) {
        this.vmProtected = vmProtected;
    }

    @XmlElement(required = false)
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @XmlElement(required = false)
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @XmlElement(required = false)
    public String getResourceGroup() {
        return resourceGroup;
    }

    public void setResourceGroup(String resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

    // @XmlElementRef writes the settings under the root element declared by the referenced type
    // rather than a property name.
    @XmlElementRef(required = false)
    public IeRecoveryLocationSettings getRecoverySettings() {
        return recoverySettings;
    }

    public void setRecoverySettings(IeRecoveryLocationSettings recoverySettings) {
        this.recoverySettings = recoverySettings;
    }
}
