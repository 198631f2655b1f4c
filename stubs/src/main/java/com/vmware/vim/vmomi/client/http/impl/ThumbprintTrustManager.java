/*
 * Stand-in for the vmomi client library: trusts a server certificate by the thumbprint verifier or the
 * trust store. A refused certificate fails the handshake with a VlsiCertificateException that carries
 * the SHA-1 thumbprint of the leaf.
 */
package com.vmware.vim.vmomi.client.http.impl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import com.vmware.vim.vmomi.client.exception.VlsiCertificateException;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

public class ThumbprintTrustManager implements X509TrustManager {

   private final X509TrustManager _trustStore;
   private final ThumbprintVerifier _verifier;
   private final Set<String> _matched = ConcurrentHashMap.newKeySet();

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier) throws GeneralSecurityException {
      _verifier = verifier;
      X509TrustManager storeManager = null;
      if (trustStore != null) {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init(trustStore);
         for (TrustManager manager : factory.getTrustManagers()) {
            storeManager = manager instanceof X509TrustManager ? (X509TrustManager) manager : storeManager;
         }
      }
      _trustStore = storeManager;
   }

   /** Accepts the host of a certificate the verifier matched; else checks the name in the certificate. */
   public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {

      private final DefaultHostnameVerifier _names = new DefaultHostnameVerifier();

      @Override
      public boolean verify(String host, SSLSession session) {
         try {
            Certificate[] peer = session.getPeerCertificates();
            if (_matched.contains(thumbprint((X509Certificate) peer[0]))) {
               return true;
            }
         } catch (SSLException | CertificateException e) {
            return false;
         }
         return _names.verify(host, session);
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      String thumbprint = thumbprint(chain[0]);
      ThumbprintVerifier.Result result =
            _verifier == null ? ThumbprintVerifier.Result.UNKNOWN : _verifier.verify(thumbprint);
      boolean trusted = false;
      if (_trustStore != null) {
         try {
            _trustStore.checkServerTrusted(chain, authType);
            trusted = true;
         } catch (CertificateException e) {
            trusted = false;
         }
      }
      if (result == ThumbprintVerifier.Result.MISMATCH || result == ThumbprintVerifier.Result.UNKNOWN && !trusted) {
         throw new VlsiCertificateException("Server certificate with thumbprint " + thumbprint + " is not trusted.",
               thumbprint, null);
      }
      if (_verifier != null) {
         try {
            _verifier.onSuccess(chain, thumbprint, result, trusted, trusted);
         } catch (SSLException e) {
            throw new VlsiCertificateException(e.getMessage(), thumbprint, e);
         }
      }
      if (result == ThumbprintVerifier.Result.MATCH) {
         _matched.add(thumbprint);
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("Client certificates are not checked here.");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   private static String thumbprint(X509Certificate cert) throws CertificateException {
      try {
         return SslUtil.computeCertificateThumbprint(cert);
      } catch (java.security.NoSuchAlgorithmException e) {
         throw new CertificateException(e);
      }
   }
}
