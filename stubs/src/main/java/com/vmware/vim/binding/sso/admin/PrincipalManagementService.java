/* Stand-in for the vmodl bindings: creates and deletes the local principals of an SSO domain. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PrincipalManagementService extends ManagedObject {

   void createLocalSolutionUser(String userName, SolutionDetails details, Future<PrincipalId> result);

   void deleteLocalPrincipal(String principalName, Future<Void> result);
}
