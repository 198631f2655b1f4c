/* Stand-in for the SSO admin client: makes connections to one administration service. */
package com.vmware.vim.sso.admin.client;

public interface AdminClientFactory {

   AdminClient createAdminClient();
}
