/* Stand-in for the WebSSO client: the settings of a service provider (relying party) of SSO. */
package com.vmware.identity.websso.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SPConfiguration {

   private final String _entityId;
   private final String _loginUrl;
   private final String _logoutUrl;
   private final X509Certificate _signingCertificate;
   private final PrivateKey _signingKey;

   /** @param entityId the name the provider is registered by */
   public SPConfiguration(String entityId, String loginUrl, String logoutUrl, X509Certificate signingCertificate,
         PrivateKey signingKey) {
      _entityId = entityId;
      _loginUrl = loginUrl;
      _logoutUrl = logoutUrl;
      _signingCertificate = signingCertificate;
      _signingKey = signingKey;
   }

   public String getEntityId() {
      return _entityId;
   }

   public String getLoginUrl() {
      return _loginUrl;
   }

   public String getLogoutUrl() {
      return _logoutUrl;
   }

   public X509Certificate getSigningCertificate() {
      return _signingCertificate;
   }

   public PrivateKey getSigningKey() {
      return _signingKey;
   }
}
