/* Stand-in for the SSO client: a token the STS issued and signed, which a client presents to servers. */
package com.vmware.vim.sso.client;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import com.vmware.vim.sso.PrincipalId;

public interface SamlToken extends Serializable {

   /** A principal that the token was delegated to, in the token's delegation chain. */
   interface TokenDelegate extends Serializable {
      PrincipalId getSubject();
   }

   PrincipalId getSubject();

   ConfirmationType getConfirmationType();

   /** The certificate whose key the holder of a holder-of-key token proves; null for a bearer token. */
   X509Certificate getConfirmationCertificate();

   Date getStartTime();

   Date getExpirationTime();

   boolean isRenewable();

   boolean isDelegable();

   /** The principals the token was delegated to, first delegation first. */
   List<TokenDelegate> getDelegationChain();

   /** The signed form that {@link DefaultTokenFactory#createToken} reads back. */
   String toXml();
}
