/*
 * Settles every prompt immediately from a UserInputProperties object, so only complete adds to the
 * inherited queue and waitForInput waits for that final request. Local login prompts share one
 * flag, remote ones share another, and each array manager name is recorded in a set. Each login
 * source therefore hands out its value once and rejects repeats with RejectedException. Missing
 * credentials become rejections rather than null results. The local SRM server is chosen by name,
 * and the configured GUID is consulted only when several servers share that name. Array manager
 * error handling follows the properties.
 */
package com.vmware.srm.client.impex.tool.io;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.io.data.ArrayManagerCredentials;
import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;
import com.vmware.srm.client.impex.tool.io.data.Lspp;
import com.vmware.srm.client.impex.tool.io.data.SrmPairInfo;
import com.vmware.srm.client.impex.tool.io.data.UserInputProperties;
import com.vmware.srm.client.impex.tool.io.request.FinalRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class FileInputWR extends InputWaiterRequester {

    private final UserInputProperties _properties;
    /**
     * getAndSet marks the flag before any value is read. The first local login prompt therefore
     * consumes it even when its own result is a rejection for missing credentials.
     */
    private final AtomicBoolean _localCredentialsRequested = new AtomicBoolean(false);
    /**
     * The remote counterpart, shared by the remote service account path, credentials and keystore
     * data.
     */
    private final AtomicBoolean _remoteCredentialsRequested = new AtomicBoolean(false);
    /**
     * Names of array managers whose credentials were already requested. It is synchronized because
     * add is the test-and-set that lets one request per name through.
     */
    private final Set<String> _requestedAms = Collections.synchronizedSet(new HashSet<>());

    public FileInputWR(IOHelper ioHelper, UserInputProperties properties) {
        super(ioHelper);
        _properties = properties;
    }

    @Override
    public Promise<Lspp> promptForLspp()
    {
        return Promises.resolve(_properties.getLspp());
    }

    @Override
    public Promise<Boolean> promptForThumbprint(String host, String thumbprint) {
        // Matching is case-insensitive, and a missing thumbprint property compares as not equal,
        // which declines the certificate.
        return Promises.resolve(thumbprint.equalsIgnoreCase(_properties.getThumbprint()));
    }

    @Override
    public Promise<Boolean> promptForUsingLocalKeyStore(String host) {
        return Promises.resolve(_properties.isLocalUseKeyStore());
    }

    @Override
    public Promise<Boolean> promptForUsingLocalServiceAccount(String host) {
        return Promises.resolve(_properties.isLocalUseServiceAccount());
    }

    @Override
    public Promise<String> promptForLocalSAPath() {
        if (_localCredentialsRequested.getAndSet(true)) {
            return Promises.reject(new RejectedException("Local service account path has already been requested."));
        }
        return Promises.resolve(_properties.getLocalSAPath());
    }
    @Override
    public Promise<Credentials> promptForLocalCredentials(String host) {
        if (_localCredentialsRequested.getAndSet(true)) {
            return Promises.reject(new RejectedException("Local credentials have already been requested."));
        }
        // validateCredentials rejects when the property is absent, and the flag stays set either
        // way.
        return validateCredentials(_properties.getLocalCredentials(), host);
    }

    @Override
    public Promise<KeyStoreData> promptForLocalKeyStoreData() {
        if (_localCredentialsRequested.getAndSet(true)) {
            return Promises.reject(new RejectedException("Local keystore data has already been requested."));
        }
        return Promises.resolve(_properties.getLocalKeyStoreData());
    }

    @Override
    public Promise<String> promptForSrmServer(ArrayList<SrmPairInfo> srmPairInfos) {
        return promptForServer(srmPairInfos,
                _properties.getLocalSrmName(),
                _properties.getLocalSrmGuid());
    }


    /**
     * Resolves with the GUID of the local server whose name matches. It rejects with
     * IllegalArgumentException when no server matches, when several match and no GUID is
     * configured, or when the configured GUID is not among the matches.
     */
    private Promise<String> promptForServer(ArrayList<SrmPairInfo> srmPairInfos, String serverName, String serverGuid) {
        // Keys by GUID so that servers sharing a name become separate entries. Collectors.toMap
        // throws IllegalStateException if two matching pairs have the same GUID.
        Map<String, String> matchingServersGuidToName = srmPairInfos.stream()
                .filter(srmPairInfo -> srmPairInfo.getLocalName().equals(serverName))
                .collect(Collectors.toMap(
                        srmPairInfo -> srmPairInfo.getLocalGuid(),
                        srmPairInfo -> srmPairInfo.getLocalName()));

        // For example, pairs (A, g1), (A, g2) and (B, g3) searched for name A give two entries, so
        // the name is ambiguous. Searching for name B gives one entry and resolves g3.
        boolean haveSiteNameDuplicates = matchingServersGuidToName.size() > 1;
        if (!haveSiteNameDuplicates) {
            // In this branch the map holds at most one key, and null means no pair had the name.
            String guid = matchingServersGuidToName.keySet().stream().findFirst().orElse(null);
            if (Objects.isNull(guid)) {
                return Promises.reject(
                        new IllegalArgumentException("No server named '" + serverName + "' is found."));
            } else {
                // With a single match, any configured GUID is ignored, even one that differs.
                return Promises.resolve(guid);
            }
        } else {
            // Without a GUID, the candidates are printed as "- name (guid)" before the rejection,
            // so the right GUID can be added to the properties.
            if (serverGuid == null) {
                _ioHelper.writeln(String.format("Multiple servers with identical names: '%s'",
                        serverName));
                for (Map.Entry<String, String> entry : matchingServersGuidToName.entrySet()) {
                    _ioHelper.writeln(
                            String.format("- %s (%s)", entry.getValue(), entry.getKey()));
                }
                return Promises.reject(new IllegalArgumentException(
                        "Multiple SRM servers with identical names found. " +
                                "Provide Local SRM GUID and try again.\nCheck the list of " +
                                "servers with guids above."));
            } else {
                // The configured GUID must be one of the name matches. In the example above g2
                // resolves, while g3 rejects because it belongs to server B.
                String guid = matchingServersGuidToName.keySet().stream()
                        .filter(serverGuid::equals).findFirst().orElse(null);
                if (Objects.isNull(guid)) {
                    return Promises.reject(new IllegalArgumentException(
                            "Local srm guid: '" + serverGuid + "' listed in properties does" +
                                    " not match the server name: '" + serverName + "'."));
                } else {
                    return Promises.resolve(guid);
                }
            }
        }
    }

    @Override
    public Promise<Boolean> promptForUsingRemoteKeyStore(String host) {
        return Promises.resolve(_properties.isRemoteUseKeyStore());
    }

    @Override
    public Promise<Boolean> promptForUsingRemoteServiceAccount(String host) {
        return Promises.resolve(_properties.isRemoteUseServiceAccount());
    }

    @Override
    public Promise<String> promptForRemoteSAPath(String host) {
        if (_remoteCredentialsRequested.getAndSet(true)) {
            return Promises.reject(new RejectedException("Remote service account path has already been requested."));
        }
        return Promises.resolve(_properties.getRemoteSAPath());
    }

    @Override
    public Promise<Credentials> promptForRemoteCredentials(String srmName) {
        if (_remoteCredentialsRequested.getAndSet(true)) {
            return Promises.reject(new RejectedException("Remote credentials have already been requested."));
        }
        return validateCredentials(_properties.getRemoteCredentials(), srmName);
    }

    @Override
    public Promise<KeyStoreData> promptForRemoteKeyStoreData() {
        if (_remoteCredentialsRequested.getAndSet(true)) {
            return Promises.reject(new RejectedException("Remote keystore data has already been requested."));
        }
        return Promises.resolve(_properties.getRemoteKeyStoreData());
    }

    @Override
    public AmErrorHandling continueOnAmError() {
        // Decided by the properties: the result is CONTINUE or INTERRUPT, never PROMPT.
        if (_properties.continueAfterAmError()) {
            return AmErrorHandling.CONTINUE;
        } else {
            return AmErrorHandling.INTERRUPT;
        }
    }

    @Override
    public Promise<Credentials> promptForAmCredentials(String amName) {
        // The checks run in order: no entry, marked as skipped, already requested, then missing
        // credentials. Each failure rejects with RejectedException.
        ArrayManagerCredentials amCredentials = _properties.getArrayManagerCredentials(amName);
        if (Objects.isNull(amCredentials)) {
            return Promises.reject(new RejectedException(
                    String.format("Missing array manager properties for array manager '%s'.", amName)));
        }

        // The skip check comes before the name is recorded, so a skipped array manager never
        // enters the set.
        if (amCredentials.doSkip()) {
            return Promises.reject(new RejectedException("User rejected."));
        }

        // add records the name even when the credentials below are missing, so a second request
        // for the same name is rejected as a repeat.
        if (!_requestedAms.add(amName)) {
            return Promises.reject(new RejectedException(
                    String.format("Credentials for array manger '%s' already requested.", amName)));
        }

        Credentials credentials = amCredentials.getCredentials();
        return validateCredentials(credentials, amName);
    }

    @Override
    public void complete(int exitCode, String completionMessage) {
        _requests.add(new FinalRequest(exitCode, completionMessage));
    }

    /**
     * Only null is checked, and any non-null credentials are resolved without examining their
     * fields.
     */
    private Promise<Credentials> validateCredentials(Credentials credentials, String target) {
        if (Objects.isNull(credentials)) {
            return Promises.reject(new RejectedException("No credentials provided for: " + target));
        } else {
            return Promises.resolve(credentials);
        }
    }
}
