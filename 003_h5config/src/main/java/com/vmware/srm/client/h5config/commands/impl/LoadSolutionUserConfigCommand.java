/*
 * Loads the solution user's certificate and private key from the keystore at rc.ksPath, both
 * stored under rc.certAlias, and resolves to them as a certificate pair. Success and failure are
 * each logged.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.KeyStoreUtils;
import com.vmware.srm.client.h5config.utils.RunContext;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSolutionUserConfigCommand implements Command<KeyStoreUtils.CertPair> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadSolutionUserConfigCommand.class);

    @Override
    public Promise<KeyStoreUtils.CertPair> execute(RunContext rc) {
        return Promises.from(() -> {
            KeyStore store = KeyStoreUtils.loadKeyStore(rc.ksPath, rc.ksPassword);
            X509Certificate cert = KeyStoreUtils.getCertificate(store, rc.certAlias);
            // The keystore password is also passed as the password for the private key entry.
            PrivateKey key = KeyStoreUtils.getPrivateKey(store, rc.certAlias, rc.ksPassword);
            return new KeyStoreUtils.CertPair(cert, key);
        })
        .onSuccess(unused -> LOGGER.info("Loaded solution user certificate pair from {}.", rc.ksPath))
        .onError(exc -> LOGGER.warn("Failed to load SU certificate pair from '{}'.", rc.ksPath, exc));
    }
}
