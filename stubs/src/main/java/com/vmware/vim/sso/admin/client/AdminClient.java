/* Stand-in for the SSO admin client: a connection to the administration service of an SSO domain. */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.ServerConfigurator;

public interface AdminClient {

   ServerConfigurator getServerConfigurator();

   void dispose();
}
