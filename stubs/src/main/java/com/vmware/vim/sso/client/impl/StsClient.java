/* Stand-in for the SSO client: the token service client; each call is one HTTPS POST (see StsWire). */
package com.vmware.vim.sso.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.ConnectionConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.HolderOfKeyConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenRequestException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;

public class StsClient implements SecurityTokenService {

   private static final int TIMEOUT_MS = 60_000;
   /** Clock difference allowed when checking a just-issued token. */
   private static final long TOLERANCE_MS = 600_000;

   private final SecurityTokenServiceConfig _config;
   private final SSLSocketFactory _sslFactory;

   public StsClient(SecurityTokenServiceConfig config) {
      _config = config;
      try {
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[] {new Trust(config.getConnectionConfig())}, null);
         _sslFactory = context.getSocketFactory();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public SamlToken acquireToken(String userName, String password, TokenSpec spec) throws SsoException {
      StsWire.Request request = new StsWire.Request(StsWire.Op.PASSWORD, spec);
      request.user = userName;
      request.password = password;
      return call(request);
   }

   @Override
   public SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException {
      if (_config.getHolderOfKeyConfig() == null) {
         throw new InvalidTokenRequestException("A token by certificate needs a holder-of-key configuration.");
      }
      return call(new StsWire.Request(StsWire.Op.CERTIFICATE, spec));
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException {
      StsWire.Request request = new StsWire.Request(StsWire.Op.TOKEN, spec);
      request.tokenXml = token.toXml();
      return call(request);
   }

   @Override
   public SamlToken renewToken(SamlToken token, long lifetimeSeconds) throws SsoException {
      StsWire.Request request = new StsWire.Request(StsWire.Op.RENEW, null);
      request.tokenXml = token.toXml();
      request.lifetime = lifetimeSeconds;
      return call(request);
   }

   private SamlToken call(StsWire.Request request) throws SsoException {
      HolderOfKeyConfig hok = _config.getHolderOfKeyConfig();
      URL url = _config.getConnectionConfig().getUrl();
      StsWire.Response response;
      try {
         if (hok != null) {
            request.sign(hok.getCertificate(), hok.getPrivateKey(), hok.getSecurityProvider());
         }
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
         if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(_sslFactory);
            if (!_config.getConnectionConfig().isVerifyHostname()) {
               ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
         }
         connection.setConnectTimeout(TIMEOUT_MS);
         connection.setReadTimeout(TIMEOUT_MS);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", StsWire.CONTENT_TYPE);
         connection.setDoOutput(true);
         try (OutputStream out = connection.getOutputStream()) {
            StsWire.write(out, request);
         }
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("status " + connection.getResponseCode());
         }
         try (InputStream in = connection.getInputStream()) {
            response = (StsWire.Response) StsWire.read(in);
         }
      } catch (GeneralSecurityException e) {
         throw new SsoException("Cannot sign the token request: " + e.getMessage(), e);
      } catch (IOException | ClassNotFoundException | ClassCastException e) {
         throw new ServerCommunicationException("Token service at " + url + " failed: " + e.getMessage(), e);
      }
      if (response.fault != null) {
         throw response.fault;
      }
      return SamlTokenImpl.parse(response.tokenXml, _config.getSigningCertificates(), TOLERANCE_MS);
   }

   /** The TLS check of ConnectionConfig. */
   private static final class Trust implements X509TrustManager {

      private final ConnectionConfig _config;
      private final X509TrustManager _store;

      Trust(ConnectionConfig config) throws GeneralSecurityException {
         _config = config;
         if (config.getTrustStore() == null) {
            _store = null;
         } else {
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init(config.getTrustStore());
            _store = (X509TrustManager) f.getTrustManagers()[0];
         }
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         X509Certificate leaf = chain[0];
         for (X509Certificate trusted : _config.getTrustedCertificates() == null ? new X509Certificate[0]
               : _config.getTrustedCertificates()) {
            if (leaf.equals(trusted) || signs(trusted, leaf)) {
               return;
            }
         }
         String thumbprint = _config.getThumbprint();
         if (thumbprint != null) {
            thumbprint = thumbprint.replace(":", "");
            for (String alg : new String[] {"SHA-256", "SHA-1"}) {
               try {
                  byte[] digest = MessageDigest.getInstance(alg).digest(leaf.getEncoded());
                  if (HexFormat.of().formatHex(digest).equalsIgnoreCase(thumbprint)) {
                     return;
                  }
               } catch (GeneralSecurityException e) {
                  throw new CertificateException(e);
               }
            }
         }
         if (_store == null) {
            throw new CertificateException("The token service certificate is not trusted: "
                  + leaf.getSubjectX500Principal());
         }
         _store.checkServerTrusted(chain, authType);
      }

      private static boolean signs(X509Certificate issuer, X509Certificate cert) {
         try {
            cert.verify(issuer.getPublicKey());
            return true;
         } catch (GeneralSecurityException e) {
            return false;
         }
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         throw new CertificateException("Not a server.");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }
}
