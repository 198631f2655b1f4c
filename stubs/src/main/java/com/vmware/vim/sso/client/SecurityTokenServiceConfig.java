/* Stand-in for the SSO client: where the token service is, whom to trust, and the holder-of-key key. */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public final class SecurityTokenServiceConfig {

   /**
    * The STS URL and its TLS check: the server certificate is trusted when it is one of (or signed
    * by one of) the trusted certificates, matches the thumbprint (SHA-256 or SHA-1, with or without
    * colons), or passes the trust store.
    */
   public static final class ConnectionConfig {

      private final URL _url;
      private final X509Certificate[] _trustedCertificates;
      private final String _thumbprint;
      private final KeyStore _trustStore;
      private final boolean _verifyHostname;

      public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String thumbprint) {
         this(url, trustedCertificates, thumbprint, null, false);
      }

      public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String thumbprint,
            KeyStore trustStore, boolean verifyHostname) {
         _url = url;
         _trustedCertificates = trustedCertificates;
         _thumbprint = thumbprint;
         _trustStore = trustStore;
         _verifyHostname = verifyHostname;
      }

      public URL getUrl() {
         return _url;
      }

      public X509Certificate[] getTrustedCertificates() {
         return _trustedCertificates;
      }

      public String getThumbprint() {
         return _thumbprint;
      }

      public KeyStore getTrustStore() {
         return _trustStore;
      }

      public boolean isVerifyHostname() {
         return _verifyHostname;
      }
   }

   /** The key whose possession the client proves; its certificate is bound into the tokens. */
   public static final class HolderOfKeyConfig {

      private final PrivateKey _privateKey;
      private final X509Certificate _certificate;
      private final String _securityProvider;

      /** @param securityProvider the JCA provider that signs, null for the default one */
      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, String securityProvider) {
         _privateKey = privateKey;
         _certificate = certificate;
         _securityProvider = securityProvider;
      }

      public PrivateKey getPrivateKey() {
         return _privateKey;
      }

      public X509Certificate getCertificate() {
         return _certificate;
      }

      public String getSecurityProvider() {
         return _securityProvider;
      }
   }

   private final ConnectionConfig _connection;
   private final X509Certificate[] _signingCertificates;
   private final HolderOfKeyConfig _holderOfKey;

   /**
    * @param signingCertificates the STS signing certificates, which issued tokens must verify against
    * @param executor unused: the stand-in calls synchronously
    * @param holderOfKey null for a client that gets bearer tokens
    */
   public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] signingCertificates,
         ExecutorService executor, HolderOfKeyConfig holderOfKey) {
      _connection = connection;
      _signingCertificates = signingCertificates;
      _holderOfKey = holderOfKey;
   }

   public ConnectionConfig getConnectionConfig() {
      return _connection;
   }

   public X509Certificate[] getSigningCertificates() {
      return _signingCertificates;
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return _holderOfKey;
   }
}
