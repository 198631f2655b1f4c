/*
 * Holds the address, IP type and two gateway strings that GeneralIpV4Setting and
 * GeneralIpV6Setting share; each subclass adds its own subnet field.
 */
package com.vmware.srm.client.plans.vms.settings.data;

/**
 * Plain mutable bean with no validation: every field starts null, and the setters accept any
 * value, including null.
 */
public class BaseGeneralIpSettings {

    private String _ipAddress;
    private IpType _type;
    private String _defaultGateway;
    private String _alternateGateway;

    public String getIpAddress() {
        return _ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this._ipAddress = ipAddress;
    }

    public IpType getType() {
        return _type;
    }

    public void setType(IpType type) {
        this._type = type;
    }

    public String getDefaultGateway() {
        return _defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this._defaultGateway = defaultGateway;
    }

    public String getAlternateGateway() {
        return _alternateGateway;
    }

    public void setAlternateGateway(String alternateGateway) {
        this._alternateGateway = alternateGateway;
    }
}
