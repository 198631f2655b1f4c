/* Stand-in for the vmodl bindings: facts about an inventory service. */
package com.vmware.vim.binding.dataservice;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ServiceInformation extends DataObjectImpl {

   private String instanceUuid;

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
}
