/*
 * Static helpers for X.509 work: generating a 2048-bit RSA key pair and a self-signed v1
 * certificate through the BCFIPS provider, building in-memory trust stores, parsing PEM text,
 * ordering a certificate chain from leaf to root, and computing SHA-256 thumbprints. The static
 * initializer registers the provider and creates the shared X.509 factory before any method runs,
 * and generateSelfSignedCert depends on that registration. Parsing passes the text through
 * appendCertificateMarkers before the factory sees it, and getThumbprint(String) reuses
 * getCertificate. As a result, input with or without BEGIN/END lines reaches the factory as PEM.
 */
package com.vmware.srm.client.topology.impl.sso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtils {
   private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtils.class);

   private static final String BCFIPS_PROVIDER_NAME = "BCFIPS";

   /**
    * One year in milliseconds: 365*24*60*60*1000 = 31,536,000,000, and the long literal 365L keeps
    * the product from overflowing int.
    */
   private static final long CERT_VALIDITY_RANGE_START_MILLISECS = 365L * 24 * 60 * 60 * 1000;

   /**
    * Five years, so together with the start offset a generated certificate covers six years around
    * its creation time.
    */
   private static final long CERT_VALIDITY_RANGE_END_MILLISECS = 5 * CERT_VALIDITY_RANGE_START_MILLISECS;

   private static final String KEY_ALGORITHM = "RSA";

   private static final int KEY_SIZE = 2048;

   private static final String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";

   private static final String THUMBPRINT_ALGORITHM = "SHA-256";

   /**
    * Used as both issuer and subject, which makes every generated certificate self-signed.
    */
   private static final String ISSUER = "C=US, O=VMware vSphere Client, OU=Site Recovery Manager client";

   private static final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----\n";

   /**
    * The leading newline puts the end marker on its own line when the body has no trailing
    * newline.
    */
   private static final String END_CERT_MARKER = "\n-----END CERTIFICATE-----\n";

   /**
    * Variant for bodies that already end with a newline, so no blank line is inserted before the
    * marker.
    */
   private static final String END_CERT_MARKER_NO_NEW_LINE = "-----END CERTIFICATE-----\n";

   /**
    * Shared X.509 factory used by getCertificate, created once in the static initializer.
    */
   private static final CertificateFactory FACTORY;

   static {
      // Registers the provider under the name BCFIPS, which generateSelfSignedCert selects by name
      // for its signer and converter; without this registration those lookups fail.
      Security.addProvider(new BouncyCastleFipsProvider());

      CertificateFactory factory;
      try {
         factory = CertificateFactory.getInstance("X.509");
      } catch (CertificateException e) {
         // A failure here escapes class initialization, so the class cannot be used at all instead
         // of running with FACTORY unset.
         throw new RuntimeException("X.509 certificate factory failed.", e);
      }
      FACTORY = factory;
   }

   public static KeyPair generateKeyPair() {
      // Each call gets a fresh generator and SecureRandom, so no generator state is shared between
      // calls.
      return getNewGenerator().generateKeyPair();
   }

   /**
    * Builds an X.509 v1 certificate signed with the pair's own private key; its serial number is
    * the current time in milliseconds.
    */
   public static X509Certificate generateSelfSignedCert(KeyPair keyPair) {
      if (keyPair == null) {
         throw new IllegalArgumentException("keyPair");
      }

      // Validity runs from one year before now to five years after now, so a verifier whose clock
      // lags by up to a year still accepts the certificate.
      long now = System.currentTimeMillis();
      X509v1CertificateBuilder v1CertBldr = new JcaX509v1CertificateBuilder(
            new X500Name(ISSUER),
            BigInteger.valueOf(System.currentTimeMillis()),
            new Date(now - CERT_VALIDITY_RANGE_START_MILLISECS),
            new Date(now + CERT_VALIDITY_RANGE_END_MILLISECS),
            new X500Name(ISSUER),
            keyPair.getPublic());

      ContentSigner sigGen;
      JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
            .setProvider(BCFIPS_PROVIDER_NAME);
      try {
         sigGen = signerBuilder.build(keyPair.getPrivate());

         return new JcaX509CertificateConverter().setProvider(BCFIPS_PROVIDER_NAME
                  ).getCertificate(v1CertBldr.build(sigGen));
      }catch (Exception e) {
         LOGGER.error("Certificate generation failed.", e);
         // Any signing or conversion failure is logged and rethrown unchecked, so callers handle
         // no checked exception.
         throw new RuntimeException(e);
      }
   }

   public static KeyStore createTrustStore() throws CertificateException, KeyStoreException,
   NoSuchAlgorithmException, IOException {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null, null) initializes an empty store; a KeyStore that was never loaded rejects
      // setCertificateEntry and other operations with KeyStoreException.
      trustStore.load(null, null);
      return trustStore;
   }

   /**
    * Produces aliases srm_cert_0, srm_cert_1 and so on; a repeated alias would replace the earlier
    * entry, so unique aliases keep every certificate in the store.
    */
   private static class AliasGen {
      private static final String PREFIX = "srm_cert_";

      private final AtomicInteger index = new AtomicInteger(0);

      String next() {
         return PREFIX + index.getAndIncrement();
      }
   }

   public static KeyStore createTrustStore(Collection<X509Certificate> certs)
         throws CertificateException, KeyStoreException,
         NoSuchAlgorithmException, IOException {
      KeyStore store = createTrustStore();

      // A new generator for each store, so each store's aliases start again at srm_cert_0.
      AliasGen gen = new AliasGen();

      for (X509Certificate cert : certs) {
         store.setCertificateEntry(gen.next(), cert);
      }

      return store;
   }

   /* ****************************************************************************************************************
    * generic certificate utilities
    */

   public static <T extends Certificate> T getCertificate(String content) throws CertificateException,
   UnsupportedEncodingException {
      ByteArrayInputStream is = new ByteArrayInputStream(
            appendCertificateMarkers(content).getBytes(StandardCharsets.UTF_8));
      // Unchecked cast: a caller that expects the wrong Certificate subtype gets a
      // ClassCastException at its own assignment.
      return (T)FACTORY.generateCertificate(is);
   }

   /**
    * Ensures the input certificate is wrapped in certificate markers, and wraps it in them if it isn't.
    *
    * @param certificate
    * @return The certificate with certificate markers added.
    */
   public static String appendCertificateMarkers(String certificate) {
      // Example: "MIIB..." without markers or a trailing newline becomes the BEGIN line,
      // "MIIB...", a newline and the END line; a null argument throws NullPointerException at
      // startsWith.
      StringBuilder newCertificate = new StringBuilder();

      if (!certificate.startsWith(BEGIN_CERT_MARKER)) {
         newCertificate.append(BEGIN_CERT_MARKER);
      }

      newCertificate.append(certificate);

      if (!certificate.endsWith(END_CERT_MARKER)) {
         // The body already ends with a newline, so the marker is appended without another one.
         if (certificate.endsWith("\n")) {
            newCertificate.append(END_CERT_MARKER_NO_NEW_LINE);
         } else {
            newCertificate.append(END_CERT_MARKER);
         }
      }

      return newCertificate.toString();
   }

   private static KeyPairGenerator getNewGenerator() {
      try {
         KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
         SecureRandom random  = new SecureRandom();
         gen.initialize(KEY_SIZE, random);
         return gen;
      } catch (NoSuchAlgorithmException e) {
         LOGGER.error("Error loading provider for RSA algorithm", e);
         throw new RuntimeException(e);
      }
   }

   /**
    * The method would arrange properly certificate collection.
    * @param certs Certificates in any order.
    * @return List of certificates ordered from the leaf certificate to the root signing certificate.
    * @throws GeneralSecurityException
    */
   public static List<X509Certificate> buildCertificatePath(Collection<X509Certificate> certs)
         throws GeneralSecurityException {
      // Null or empty input yields an empty immutable list instead of an error.
      if (certs == null || certs.isEmpty()) {
         return Collections.emptyList();
      }

      // Maps each signing certificate to the single certificate it signed, which limits the input
      // to one linear chain.
      Map<X509Certificate, X509Certificate> certBySignCert = new HashMap<>();
      X509Certificate rootCert = null;
      List<X509Certificate> certsCopy = new ArrayList<>(certs);
      for (X509Certificate cert : certs) {
         certsCopy.remove(cert);
         // A certificate whose issuer matches no other certificate's subject gets null here and
         // becomes the root; a self-signed certificate qualifies because getSigningCert skips the
         // certificate itself.
         X509Certificate signCert = getSigningCert(cert, certs);

         if (signCert == null) {
            if (rootCert == null) {
               rootCert = cert;
            } else {
               // Two certificates with no signer in the collection would mean two separate chains,
               // so the second one is rejected.
               throw new RuntimeException("Another signing certificate found in: " + certs);
            }
         } else {
            // Two certificates signed by the same signer would make the chain branch, so the
            // second one is rejected.
            X509Certificate oldCert = certBySignCert.putIfAbsent(signCert, cert);
            if (oldCert != null) {
               throw new RuntimeException("Duplicate target certificates. Previous: "
                     + oldCert + ". New: " + cert + ". Signing certificate: " + signCert + ".");
            }
         }
      }

      if (rootCert == null) {
         throw new RuntimeException("No root signing certificate found in " + certs);
      }

      if (!certsCopy.isEmpty()) {
         throw new RuntimeException("Unrelated certificate(s) found: " + certsCopy
               + ". Original collection: " + certs);
      }

      List<X509Certificate> result = new ArrayList<>();
      result.add(rootCert);
      X509Certificate signCert = rootCert;
      for (;;) {
         X509Certificate cert = certBySignCert.remove(signCert);
         if (cert == null) {
            return result;
         }

         result.add(0, cert);
         signCert = cert;
      }
   }

   private static final X509Certificate getSigningCert(X509Certificate cert,
         Collection<X509Certificate> certificates) throws GeneralSecurityException {
      // Returns the first other certificate whose subject equals this certificate's issuer and
      // whose public key verifies this certificate's signature, or null if no subject matches.
      Principal issuerPrincipal = cert.getIssuerX500Principal();
      for (X509Certificate signCert : certificates) {
         if (signCert.equals(cert)) {
            continue;
         }
         Principal subjectPrincipal = signCert.getSubjectX500Principal();
         if (issuerPrincipal.equals(subjectPrincipal)) {
            try {
               cert.verify(signCert.getPublicKey());
               return signCert;
            } catch (GeneralSecurityException e) {
               LOGGER
               .warn("Target certificate '{}' issuer principal  == singing certificate '{}' subject prinicipal. Public key validation failed.",
                     cert, signCert, e);
               // A subject match with a failing signature ends the search instead of trying later
               // candidates.
               throw e;
            }
         }
      }

      return null;
   }

   public static String getThumbprint(String certificate) throws UnsupportedEncodingException,
   CertificateException, NoSuchAlgorithmException {
      X509Certificate cert = (X509Certificate) getCertificate(certificate);
      return getThumbprint(cert);
   }

   public static String getThumbprint(Certificate cert) throws NoSuchAlgorithmException,
   CertificateEncodingException {
      MessageDigest md = MessageDigest.getInstance(THUMBPRINT_ALGORITHM);
      // The digest covers the DER encoding, so a certificate gives the same thumbprint whether it
      // came from PEM text or from an object.
      byte[] der = cert.getEncoded();
      md.update(der);
      byte[] digest = md.digest();
      return hexify(digest);
   }

   public static String encode(X509Certificate certificate) throws CertificateEncodingException {
      // Base64 of the DER bytes, with no markers and no line breaks.
      return Base64.getEncoder().encodeToString(certificate.getEncoded());
   }

   /**
    * SHA-256 yields 32 bytes, so a thumbprint has 64 hex digits and 31 colons, which is 95
    * characters.
    */
   private static String hexify (byte bytes[]) {
      char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };
      StringBuilder buf = new StringBuilder(bytes.length * 2);

      for (int i = 0; i < bytes.length; ++i) {
         // Example: byte 0xA5 gives "a" from the high nibble and "5" from the low nibble; the
         // masks drop the sign extension of negative bytes, and the final uppercase turns "a5"
         // into "A5".
         buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
         buf.append(hexDigits[bytes[i] & 0x0f]);
         if (i != bytes.length - 1) {
            buf.append(":");
         }
      }

      return buf.toString().toUpperCase(Locale.ENGLISH);
   }
}
