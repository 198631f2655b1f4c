/* Stand-in for the monitoring host's adapter SDK: a server certificate (PEM) the user accepted for an adapter instance. */
package com.integrien.alive.common.adapter3.config;

public class CertificateConfig {

   private final String _certificate;
   private final boolean _enforceHostnameVerification;

   public CertificateConfig(String certificate, boolean enforceHostnameVerification) {
      _certificate = certificate;
      _enforceHostnameVerification = enforceHostnameVerification;
   }

   public String getCertificateString() {
      return _certificate;
   }

   public boolean getEnforceHostnameVerification() {
      return _enforceHostnameVerification;
   }
}
