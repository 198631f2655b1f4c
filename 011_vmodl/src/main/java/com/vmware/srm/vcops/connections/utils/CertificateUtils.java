package com.vmware.srm.vcops.connections.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtils {

    private static final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----\n";
    private static final String END_CERT_MARKER = "\n-----END CERTIFICATE-----\n";

    /**
     * Parses a PEM certificate; the base64 body alone is accepted too and gets the markers added.
     */
    public static X509Certificate getCertificate(String content) throws CertificateException {
        String pem = content.startsWith("-----BEGIN") ? content : BEGIN_CERT_MARKER + content + END_CERT_MARKER;
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * An empty store of the default type, ready for certificate entries.
     */
    public static KeyStore createTrustStore() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        return trustStore;
    }
}
