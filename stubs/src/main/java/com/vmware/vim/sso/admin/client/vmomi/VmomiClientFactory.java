/* Stand-in for the SSO admin client: makes clients that talk vmomi to the administration service. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClientFactory;

public final class VmomiClientFactory {

   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
      return () -> new VmomiAdminClient(config);
   }
}
