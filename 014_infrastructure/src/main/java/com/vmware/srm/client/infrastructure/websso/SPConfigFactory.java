package com.vmware.srm.client.infrastructure.websso;

import com.vmware.identity.websso.client.SPConfiguration;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The WebSSO service-provider settings of an application: it is named by its URL, and its login
 * and logout paths are relative to that URL.
 */
public class SPConfigFactory {

   public SPConfiguration create(URI appUrl, X509Certificate certificate, PrivateKey key,
         String loginPath, String logoutPath) {
      URI base = appUrl.getPath().endsWith("/") ? appUrl : URI.create(appUrl + "/");
      return new SPConfiguration(appUrl.toString(), base.resolve(loginPath).toString(),
            base.resolve(logoutPath).toString(), certificate, key);
   }
}
