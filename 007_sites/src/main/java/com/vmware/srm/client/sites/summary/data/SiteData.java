package com.vmware.srm.client.sites.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Mutable site summary bean. Every field starts at the Java default (null or 0) except the two
 * statuses, which start as Unknown. Setters store values as given, with no checks.
 */
public class SiteData implements DrData {

    private String _guid;
    private String _name;
    private String _vcName;
    private String _srmHost;
    /**
     * Ports are plain ints. 0 means the value was never set, and no setter checks the range.
     */
    private int _srmPort;

    private String _vcHost;
    private int _vcPort;
    private String _vcUrl;
    private String _vcBuildNumber;
    private String _vcVersion;
    /**
     * Starts as Unknown rather than null, so a SiteData that never had the status set still
     * reports a value.
     */
    private ConnectionStatus _clientConnectionStatus = ConnectionStatus.Unknown;
    /**
     * Starts as Unknown for the same reason as the connection status.
     */
    private ServerPairStatus _pairingStatus = ServerPairStatus.Unknown;
    private String _serverBuild;
    private String _serverVersion;
    private String _username;
    private String _pscHost;
    private int _pscPort;

    private String _extensionKey;
    /**
     * Holds a fault when building the site data failed; the other fields may then be only partly
     * filled.
     */
    private DrFault _error;

    /**
     * Has no default, unlike the two statuses. It stays null until set even though SrmOsType has
     * an Unknown value.
     */
    private SrmOsType _srmOsType;

    private String _srmVamiUrl;


    /**
     * Returns guid of the site
     */
    public String getGuid() {
        return _guid;
    }

    /**
     * Set guid of the site
     */
    public void setGuid(String guid) {
        this._guid = guid;
    }

    /**
     * Returns name of the site
     */
    public String getName() {
        return _name;
    }

    /**
     * Set name of the site
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Returns VC server name
     */
    public String getVcName() {
        return _vcName;
    }

    /**
     * Set VC server name
     */
    public void setVcName(String vcName) {
        this._vcName = vcName;
    }

    /**
     * Returns IP or name of SRM server
     */
    public String getSrmHost() {
        return _srmHost;
    }

    /**
     * Set IP or name of SRM server
     */
    public void setSrmHost(String srmHost) {
        this._srmHost = srmHost;
    }

    /**
     * Returns port number of srm server
     */
    public int getSrmPort() {
        return _srmPort;
    }

    /**
     * Set port number of srm server
     */
    public void setSrmPort(int srmPort) {
        this._srmPort = srmPort;
    }

    /**
     * Returns VC server URL
     */
    public String getVcUrl() {
        return _vcUrl;
    }

    /**
     * Set VC server URL
     */
    public void setVcUrl(String vcUrl) {
        this._vcUrl = vcUrl;
    }

    /**
     * Returns VC host name
     */
    public String getVcHost() {
        return _vcHost;
    }

    /**
     * Set VC host name
     */
    public void setVcHost(String vcHost) {
        this._vcHost = vcHost;
    }

    /**
     * Returns VC port number
     */
    public int getVcPort() {
        return _vcPort;
    }

    /**
     * Set VC port number
     */
    public void setVcPort(int vcPort) {
        this._vcPort = vcPort;
    }

    /**
     * Get client connection status
     */
    public ConnectionStatus getClientConnectionStatus() {
        return _clientConnectionStatus;
    }

    /**
     * Set client connection status
     */
    public void setClientConnectionStatus(ConnectionStatus clientConnectionStatus) {
        // Accepts null, which replaces the Unknown default.
        this._clientConnectionStatus = clientConnectionStatus;
    }

    /**
     * Get SRM server build
     */
    public String getServerBuild() {
        return _serverBuild;
    }

    /**
     * Set SRM server build
     */
    public void setServerBuild(String serverBuild) {
        this._serverBuild = serverBuild;
    }

    /**
     * Get SRM server version
     */
    public String getServerVersion() {
        return _serverVersion;
    }

    /**
     * Set SRM server version
     */
    public void setServerVersion(String serverVersion) {
        this._serverVersion = serverVersion;
    }

    /**
     * Get server Pairing Status
     */
    public ServerPairStatus getPairingStatus() {
        return _pairingStatus;
    }

    /**
     * Set server pairing status
     */
    public void setPairingStatus(ServerPairStatus pairingStatus) {
        // Accepts null, which replaces the Unknown default.
        this._pairingStatus = pairingStatus;
    }

    /**
     * Returns SSO username
     */
    public String getUsername() {
        return _username;
    }

    /**
     * Set SSO username
     */
    public void setUsername(String username) {
        this._username = username;
    }

    /**
     * Returns PSC URL host name
     */
    public String getPscHost() {
        return _pscHost;
    }

    /**
     * Set PSC URL host name
     */
    public void setPscHost(String pscHost) {
        this._pscHost = pscHost;
    }

    /**
     * Returns PSC URL port number
     */
    public int getPscPort() {
        return _pscPort;
    }

    /**
     * Set PSC URL port number
     */
    public void setPscPort(int pscPort) {
        this._pscPort = pscPort;
    }

    /**
     * Returns Extension key of VC sides
     */
    public String getExtensionKey() {
        return _extensionKey;
    }

    /**
     * Set Extension key of VC sides
     */
    public void setExtensionKey(String extensionKey) {
        this._extensionKey = extensionKey;
    }

    /**
     * Get error in case of exeption
     */
    public DrFault getError() {
        return _error;
    }

    /**
     * Set error
     */
    public void setError(DrFault error) {
        this._error = error;
    }

    /**
     * Returns VC server build number
     */
    public String getVcBuildNumber() {
        return _vcBuildNumber;
    }

    /**
     * Set VC server build number
     */
    public void setVcBuildNumber(String vcBuildNumber) {
        this._vcBuildNumber = vcBuildNumber;
    }

    /**
     * Returns VC server version
     */
    public String getVcVersion() {
        return _vcVersion;
    }

    /**
     * Set VC server version
     */
    public void setVcVersion(String vcVersion) {
        this._vcVersion = vcVersion;
    }

    /**
     * Returns SRM OS type
     */
    public SrmOsType getSrmOsType() {
        return _srmOsType;
    }

    /**
     * Set SRM OS type
     */
    public void setSrmOsType(SrmOsType srmOsType) {
        this._srmOsType = srmOsType;
    }

    /**
     * Returns SRM VAMI URL
     */
    public String getSrmVamiUrl() {
        return _srmVamiUrl;
    }

    /**
     * Set SRM VAMI URL
     */
    public void setSrmVamiUrl(String srmVamiUrl) {
        this._srmVamiUrl = srmVamiUrl;
    }

    /**
     * Prints every field, including _username and _error, each on its own indented line.
     */
    @Override
    public String toString() {
        return "SiteData {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_guid = ", _guid), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcName = ", _vcName), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_srmHost = ", _srmHost), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_srmPort = ", _srmPort), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcHost = ", _vcHost), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcPort = ", _vcPort), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcUrl = ", _vcUrl), false) + ","
                + StringUtil
                        .indent("\n" + StringUtils.toStringMemberObject("_vcBuildNumber = ", _vcBuildNumber), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcVersion = ", _vcVersion), false) + ","
                + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_clientConnectionStatus = ", _clientConnectionStatus), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_pairingStatus = ", _pairingStatus), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverBuild = ", _serverBuild), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverVersion = ", _serverVersion), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_username = ", _username), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_pscHost = ", _pscHost), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_pscPort = ", _pscPort), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_extensionKey = ", _extensionKey), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_error = ", _error), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_srmOsType = ", _srmOsType), false)
                + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_srmVamiUrl = ", _srmVamiUrl), false)
                + "\n" + "}";
    }
}
