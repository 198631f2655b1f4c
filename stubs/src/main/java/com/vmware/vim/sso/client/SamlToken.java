/* Stand-in for the SSO client: a token the STS issued and signed, which a client presents to servers. */
package com.vmware.vim.sso.client;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

import com.vmware.vim.sso.PrincipalId;

public interface SamlToken extends Serializable {

   PrincipalId getSubject();

   ConfirmationType getConfirmationType();

   /** The certificate whose key the holder of a holder-of-key token proves; null for a bearer token. */
   X509Certificate getConfirmationCertificate();

   Date getStartTime();

   Date getExpirationTime();

   boolean isRenewable();

   boolean isDelegable();

   /** The signed form that {@link DefaultTokenFactory#createToken} reads back. */
   String toXml();
}
