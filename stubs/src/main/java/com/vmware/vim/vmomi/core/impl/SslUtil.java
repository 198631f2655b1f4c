/* Stand-in for the vmomi core library: certificate thumbprints in the "AA:BB:..." form. */
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class SslUtil {

   private SslUtil() {
   }

   /** SHA-1 thumbprint of the certificate. */
   public static String computeCertificateThumbprint(X509Certificate cert)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      return computeCertificateThumbprint(cert, "SHA-1");
   }

   public static String computeCertificateThumbprint(X509Certificate cert, String algorithm)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) {
         sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      return sb.toString();
   }
}
