/* Stand-in for the vmodl bindings: facts about a site. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class SiteInfo extends DataObjectImpl {

   private String vcName;

   public String getVcName() {
      return vcName;
   }

   public void setVcName(String vcName) {
      this.vcName = vcName;
   }
}
