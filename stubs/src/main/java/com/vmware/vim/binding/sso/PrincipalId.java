/* Stand-in for the vmodl bindings: the name and domain of an SSO user or solution user. */
package com.vmware.vim.binding.sso;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PrincipalId extends DataObjectImpl {

   private String name;
   private String domain;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }
}
