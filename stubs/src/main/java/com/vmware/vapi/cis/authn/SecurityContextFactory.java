/* Stand-in for the vAPI runtime: creates the security context of calls signed with a token. */
package com.vmware.vapi.cis.authn;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vim.sso.client.SamlToken;

public final class SecurityContextFactory {

   public static final String SAML_TOKEN = "samlToken";
   public static final String PRIVATE_KEY = "privateKey";

   private SecurityContextFactory() {
   }

   /** @param privateKey the holder-of-key key, null for a bearer token */
   public static SecurityContext createSamlSecurityContext(SamlToken token, PrivateKey privateKey) {
      Map<String, Object> properties = new HashMap<>();
      properties.put(SAML_TOKEN, token);
      properties.put(PRIVATE_KEY, privateKey);
      return properties::get;
   }
}
