/*
 * Holds one DNS configuration: IP type, preferred and alternate server, and optional suffixes, set
 * by constructor or setters.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public class DnsSetting {

    private IpType _type;
    private String _preferredServer;
    private String _alternateServer;

    /** DNS suffixes */
    private String[] _suffixes;

    /**
     * Leaves all fields null, for filling through setters.
     */
    public DnsSetting() {
    }

    /**
     * Leaves suffixes null; the four-argument constructor sets them.
     */
    public DnsSetting(final IpType type, final String preferredServer, final String alternativeServer) {
        this._type = type;
        this._preferredServer = preferredServer;
        this._alternateServer = alternativeServer;
    }

    /**
     * Delegates the first three fields to the shorter constructor, then stores the suffix array as
     * given, without copying.
     */
    public DnsSetting(final IpType type, final String preferredServer, final String alternativeServer,
                      final String[] suffixes) {
        this(type, preferredServer, alternativeServer);
        this._suffixes = suffixes;
    }

    public IpType getType() {
        return _type;
    }

    public void setType(final IpType type) {
        this._type = type;
    }

    public String getPreferredServer() {
        return _preferredServer;
    }

    public void setPreferredServer(final String preferredServer) {
        this._preferredServer = preferredServer;
    }

    public String getAlternateServer() {
        return _alternateServer;
    }

    public void setAlternateServer(final String alternateServer) {
        this._alternateServer = alternateServer;
    }

    public String[] getSuffixes() {
        return _suffixes;
    }

    public void setSuffixes(final String[] suffixes) {
        this._suffixes = suffixes;
    }

}
