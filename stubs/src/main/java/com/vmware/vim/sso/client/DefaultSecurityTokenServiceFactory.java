/* Stand-in for the SSO client: creates token service clients. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.impl.StsClient;

public final class DefaultSecurityTokenServiceFactory {

   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new StsClient(config);
   }
}
