/*
 * Static helpers that load a key store from a file, read a certificate or private key by alias,
 * and produce the Base64 text of a certificate. A missing certificate or key raises an exception
 * instead of returning null. `CertPair` bundles a certificate with its private key.
 */
package com.vmware.srm.client.h5config.utils;

import com.vmware.srm.client.infrastructure.tuple.Tuple2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class KeyStoreUtils {

    /**
     * The certificate is the first element and the key is the second; callers read the certificate
     * through `getFirst()`.
     */
    public static final class CertPair extends Tuple2<X509Certificate, PrivateKey> {
        public CertPair(X509Certificate cert, PrivateKey key) {
            super(cert, key);
        }
    }

    public static KeyStore loadKeyStore(String path, String pass)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The default type comes from the JDK's security configuration.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());

        File storeFile = new File(path);
        // A file that exists but cannot be read still fails later, inside `FileInputStream`, with
        // an `IOException`.
        if (!storeFile.exists()) {
            throw new IllegalArgumentException("Cannot read file '" + path + "'");
        }

        try (InputStream input = new FileInputStream(storeFile)) {
            // `pass` must not be null because `toCharArray()` is called on it; a wrong password
            // makes `load` throw.
            store.load(input, pass.toCharArray());
        }

        return store;
    }

    public static X509Certificate getCertificate(KeyStore store, String alias)
            throws KeyStoreException {
        // `getCertificate` returns null for an unknown alias, and the cast throws
        // `ClassCastException` if the certificate is not X.509.
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        if (cert == null) {
            throw new RuntimeException("No certificate found for alias: '" + alias + "'");
        }
        return cert;
    }

    public static PrivateKey getPrivateKey(KeyStore store, String alias, String pass)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // `getKey` returns null when the alias is missing or holds no key; a non-private key entry
        // makes the cast throw.
        PrivateKey key = (PrivateKey) store.getKey(alias, pass.toCharArray());
        if (key == null) {
            throw new RuntimeException("No private key found for alias: '" + alias + "'");
        }
        return key;
    }

    public static String encode(X509Certificate certificate) throws CertificateEncodingException {
        // The DER encoding is turned into standard Base64 on a single line, with no line
        // separators.
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }
}
