/* Stand-in for the vmodl bindings: a solution user of an SSO domain. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sso.PrincipalId;

public class SolutionUser extends DataObjectImpl {

   private PrincipalId id;

   public PrincipalId getId() {
      return id;
   }

   public void setId(PrincipalId id) {
      this.id = id;
   }
}
