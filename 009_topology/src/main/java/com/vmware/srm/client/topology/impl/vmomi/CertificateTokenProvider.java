package com.vmware.srm.client.topology.impl.vmomi;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Token provider which logs in with a certificate and its private key
 */
public interface CertificateTokenProvider extends TokenProvider {

    /**
     * Configure the token provider for a new user
     *
     * @param cert the user's certificate
     * @param privKey the private key of the certificate
     */
    public void login(X509Certificate cert, PrivateKey privKey);
}
