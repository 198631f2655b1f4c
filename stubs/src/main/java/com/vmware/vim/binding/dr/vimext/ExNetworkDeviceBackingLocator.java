/* Stand-in for the vmodl bindings: a recovery network known by name. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

public class ExNetworkDeviceBackingLocator extends NetworkDeviceBackingLocator {

   public String name;

   public ExNetworkDeviceBackingLocator() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
