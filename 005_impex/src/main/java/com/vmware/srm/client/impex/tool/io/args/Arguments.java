/*
 * Holds the parsed command line without change after construction. Lombok's all-args constructor
 * takes its parameters in the field order below, so moving a field changes the meaning of every
 * constructor call. The flags and paths choose import or export, interactive or file-driven runs,
 * output formatting and file locations. Retry values and the override flag go with import. The
 * local and remote groups each describe a login by keystore, by service-account file or by user
 * credentials.
 */
package com.vmware.srm.client.impex.tool.io.args;

import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;
import com.vmware.srm.client.impex.tool.io.data.Lspp;

import lombok.AllArgsConstructor;

/**
 * The parsed command line (see ArgumentsParser).
 */
@AllArgsConstructor
public class Arguments {
    /**
     * Read through doImport(), not an isX getter.
     */
    private final boolean isImport;
    private final boolean isInteractive;
    private final String propertiesFilePath;
    private final boolean formatted;
    private final String exportPath;
    private final String path;
    /**
     * The retry values are boxed Integers, so they can be null.
     */
    private final Integer srmRetriesCount;
    private final Integer srmRetriesDelay;
    private final boolean allowOverrideProtectionSettings;
    /**
     * The lookup service's host and port.
     */
    private final Lspp lspp;
    private final String thumbprint;
    private final String localSrmName;
    private final String localSrmGuid;
    /**
     * localUseKs and localUseServiceAccount choose which of the path, credentials and keystore
     * data after them applies to the local site.
     */
    private final boolean localUseKs;
    private final boolean localUseServiceAccount;
    private final String localSAPath;
    private final Credentials localCredentials;
    private final KeyStoreData localKsData;
    /**
     * The remote fields mirror the local group above for the other site.
     */
    private final boolean remoteUseKs;
    private final boolean remoteUseServiceAccount;
    private final String remoteSAPath;
    private final Credentials remoteCredentials;
    private final KeyStoreData remoteKsData;

    public boolean doImport() {
        return isImport;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public String getPropertiesFilePath() {
        return propertiesFilePath;
    }

    /**
     * The getter is named formatted(), without a get or is prefix.
     */
    public boolean formatted() {
        return formatted;
    }

    public String getExportPath() {
        return exportPath;
    }

    public String getPath() {
        return path;
    }

    public Integer getSrmRetriesCount() {
        return srmRetriesCount;
    }

    public Integer getSrmRetriesDelay() {
        return srmRetriesDelay;
    }

    public boolean allowOverrideProtectionSettings() {
        return allowOverrideProtectionSettings;
    }

    public Lspp getLspp() {
        return lspp;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public String getLocalSrmName() {
        return localSrmName;
    }

    public String getLocalSrmGuid() {
        return localSrmGuid;
    }

    public boolean isLocalUseKs() {
        return localUseKs;
    }

    public boolean isLocalUseServiceAccount() {
        return localUseServiceAccount;
    }

    public String getLocalSAPath() {
        return localSAPath;
    }

    public Credentials getLocalCredentials() {
        return localCredentials;
    }

    public KeyStoreData getLocalKsData() {
        return localKsData;
    }

    public boolean isRemoteUseKs() {
        return remoteUseKs;
    }

    public boolean isRemoteUseServiceAccount() {
        return remoteUseServiceAccount;
    }

    public String getRemoteSAPath() {
        return remoteSAPath;
    }

    public Credentials getRemoteCredentials() {
        return remoteCredentials;
    }

    public KeyStoreData getRemoteKsData() {
        return remoteKsData;
    }
}
