/* Stand-in for the SSO client: the client of the token service (STS). */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

public interface SecurityTokenService {

   SamlToken acquireToken(String userName, String password, TokenSpec spec) throws SsoException;

   /** A token for the solution user whose certificate the holder-of-key configuration holds. */
   SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException;

   /** A new token from a valid one: as the actAs user, delegated, or as a bearer token (see the spec). */
   SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException;

   SamlToken renewToken(SamlToken token, long lifetimeSeconds) throws SsoException;
}
