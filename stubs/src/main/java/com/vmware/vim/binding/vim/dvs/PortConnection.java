/* Stand-in for the vmodl bindings: the port of a distributed switch that a network card connects to. */
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PortConnection extends DataObjectImpl {

   public String portgroupKey;

   public String getPortgroupKey() {
      return portgroupKey;
   }

   public void setPortgroupKey(String portgroupKey) {
      this.portgroupKey = portgroupKey;
   }
}
