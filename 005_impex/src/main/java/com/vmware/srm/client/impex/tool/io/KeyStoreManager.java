/*
 * Loads the keystore that KeyStoreData describes and keeps the certificate and private key found
 * under its two aliases. build is the only way to get an instance, and it refuses a missing
 * certificate or key, so every instance holds both. Every failure, from a missing file to a wrong
 * password or an unknown type, surfaces as IllegalArgumentException.
 */
package com.vmware.srm.client.impex.tool.io;

import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The login certificate and private key read from a keystore.
 */
public class KeyStoreManager
{
    private final X509Certificate _certificate;
    private final PrivateKey _key;

    private KeyStoreManager(X509Certificate certificate, PrivateKey key)
    {
        _certificate = certificate;
        _key = key;
    }

    /**
     * @throws IllegalArgumentException when the keystore cannot be read or lacks the certificate or
     *         the key under the given aliases
     */
    public static KeyStoreManager build(KeyStoreData data)
    {
        try (InputStream in = Files.newInputStream(Paths.get(data.getPath()))) {
            // The type string selects the KeyStore implementation; an unknown type throws
            // KeyStoreException, which the generic catch wraps.
            KeyStore keyStore = KeyStore.getInstance(data.getType());
            // A null keystore password makes toCharArray throw NullPointerException, which is also
            // reported as an unreadable keystore.
            keyStore.load(in, data.getPass().toCharArray());
            // The cast throws ClassCastException when the alias holds a certificate that is not
            // X.509; the generic catch wraps that too.
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(data.getCertAlias());
            // getKey returns null for a missing alias or an entry without a key; the cast throws
            // when the entry holds a secret key rather than a private one.
            PrivateKey key = (PrivateKey) keyStore.getKey(data.getKeyAlias(), data.getKeyPass().toCharArray());
            if (certificate == null || key == null) {
                throw new IllegalArgumentException(String.format(
                    "No certificate '%s' or key '%s' in keystore %s.",
                    data.getCertAlias(), data.getKeyAlias(), data.getPath()));
            }
            return new KeyStoreManager(certificate, key);
        } catch (IllegalArgumentException e) {
            // Rethrown unchanged so the message naming the aliases is not wrapped again by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read keystore " + data.getPath() + ": " + e.getMessage(), e);
        }
    }

    public X509Certificate getCertificate()
    {
        return _certificate;
    }

    public PrivateKey getKey()
    {
        return _key;
    }
}
