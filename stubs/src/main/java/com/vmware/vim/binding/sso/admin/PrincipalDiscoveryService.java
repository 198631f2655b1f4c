/* Stand-in for the vmodl bindings: finds SSO principals. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PrincipalDiscoveryService extends ManagedObject {

   void findSolutionUserByCertDN(String certDn, Future<SolutionUser> result);
}
