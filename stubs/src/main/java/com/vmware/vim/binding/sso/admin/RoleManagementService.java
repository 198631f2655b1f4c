/* Stand-in for the vmodl bindings: grants roles to SSO principals. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface RoleManagementService extends ManagedObject {

   void grantWSTrustRole(PrincipalId principal, String role, Future<Boolean> result);

   /** The token service roles (passed by name). */
   enum WSTrustRole {
      ActAsUser
   }
}
