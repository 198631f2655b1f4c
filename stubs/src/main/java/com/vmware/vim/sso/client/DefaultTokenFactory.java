/* Stand-in for the SSO client: reads a token back from its XML form. */
package com.vmware.vim.sso.client;

import java.security.cert.X509Certificate;

import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.impl.SamlTokenImpl;

public final class DefaultTokenFactory {

   private DefaultTokenFactory() {
   }

   /**
    * @param signingCertificates the token must be signed by the key of one of them
    * @param clockTolerance milliseconds the validity period is widened by on both sides
    */
   public static SamlToken createToken(String xml, X509Certificate[] signingCertificates, long clockTolerance)
         throws InvalidTokenException {
      return SamlTokenImpl.parse(xml, signingCertificates, clockTolerance);
   }
}
