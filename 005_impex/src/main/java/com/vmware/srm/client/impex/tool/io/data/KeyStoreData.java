package com.vmware.srm.client.impex.tool.io.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where to find a login certificate and its private key: the keystore (type, path, password) and
 * the aliases and key password in it.
 */
@Getter
@AllArgsConstructor
public class KeyStoreData {
    private final String type;
    private final String path;
    private final String pass;
    private final String certAlias;
    private final String keyAlias;
    private final String keyPass;
}
