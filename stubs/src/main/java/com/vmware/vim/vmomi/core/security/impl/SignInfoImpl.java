/* Stand-in for the vmomi core library: the SSO token a call is signed with, and the key of a holder-of-key token. */
package com.vmware.vim.vmomi.core.security.impl;

import java.security.PrivateKey;

import com.vmware.vim.sso.client.SamlToken;

public class SignInfoImpl {

   private final PrivateKey _privateKey;
   private final SamlToken _token;

   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      _privateKey = privateKey;
      _token = token;
   }

   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   public SamlToken getToken() {
      return _token;
   }
}
