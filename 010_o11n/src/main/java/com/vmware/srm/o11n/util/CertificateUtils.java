/*
 * Creates RSA key pairs and self-signed X.509 version 1 certificates, using the BCFIPS provider
 * for signing and conversion. Callers first get a pair from generateKeyPair and then pass it to
 * generateSelfSignedCert. The same name is used as issuer and subject, and the pair's private key
 * signs its own public key.
 */
package com.vmware.srm.o11n.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to generate self signed certificate for FIPS plugin
 */
public class CertificateUtils {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    private static String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";
    private final static String ISSUER =
            "C=US, O=VMware vSphere Client, OU=Site Recovery Manager VRO client";
    private static final String PROVIDER = "BC";
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtils.class);
    private static final String BCFIPS_PROVIDER_NAME = "BCFIPS";
    /**
     * One 365-day year in milliseconds, 31,536,000,000, used to backdate the start of validity.
     * Casting to long before multiplying keeps the product from overflowing int, whose maximum is
     * 2,147,483,647.
     */
    private static final long CERT_VALIDITY_RANGE_START_MILLISECS = (long) 365 * 24 * 60 * 60 * 1000;
    /**
     * Five 365-day years in milliseconds, 157,680,000,000, also computed in long arithmetic.
     */
    private static final long CERT_VALIDITY_RANGE_END_MILLISECS = (long) 5 * 365 * 24 * 60 * 60 * 1000;
    static {
        // Registers the FIPS provider once at class load, so the BCFIPS provider name used below
        // resolves.
        Security.addProvider(new BouncyCastleFipsProvider());
    }

    public static KeyPair generateKeyPair() {
        // Each call builds a fresh generator, so every call yields a new 2048-bit pair.
        return getNewGenerator().generateKeyPair();
    }

    public static X509Certificate generateSelfSignedCert(final KeyPair keyPair) {

        // Rejects a null pair before any certificate work starts.
        if (keyPair == null) {
            throw new IllegalArgumentException("keyPair");
        }

        // The validity window runs from one year before this instant to five years after it. The
        // serial number is a separate read of the current time in milliseconds.
        long now = System.currentTimeMillis();

        X509v1CertificateBuilder v1CertBldr = new JcaX509v1CertificateBuilder(
                new X500Name(ISSUER),
                BigInteger.valueOf(System.currentTimeMillis()),
                new Date(now - CERT_VALIDITY_RANGE_START_MILLISECS),
                new Date(now + CERT_VALIDITY_RANGE_END_MILLISECS),
                new X500Name(ISSUER),
                keyPair.getPublic());
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(
                SIGNATURE_ALGORITHM).setProvider(BCFIPS_PROVIDER_NAME);
        try {
            // Any failure in signing or conversion is logged and then rethrown as a
            // RuntimeException wrapping the cause.
            return new JcaX509CertificateConverter().setProvider(BCFIPS_PROVIDER_NAME).getCertificate(
                    v1CertBldr.build(signerBuilder.build(keyPair.getPrivate())));
        }
        catch (Exception e) {
            LOGGER.error("Certificate generation failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Obtain a new configured generator.
     */
    private static KeyPairGenerator getNewGenerator() {
        try {
            // The provider is not named here, so JCA picks the most preferred installed provider
            // that offers RSA.
            KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            SecureRandom random = new SecureRandom();
            // Sets the modulus to 2048 bits and seeds the generator from a new SecureRandom.
            gen.initialize(KEY_SIZE, random);
            return gen;
        }
        catch (NoSuchAlgorithmException e) {
            LOGGER.error("Error loading provider for RSA algorithm", e);
            throw new RuntimeException(e);
        }
    }

}
