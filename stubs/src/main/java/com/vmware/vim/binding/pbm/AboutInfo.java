/* Stand-in for the vmodl bindings: facts about a storage policy server. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AboutInfo extends DataObjectImpl {

   private String instanceUuid;

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
}
