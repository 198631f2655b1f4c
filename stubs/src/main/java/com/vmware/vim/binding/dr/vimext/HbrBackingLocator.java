/* Stand-in for the vmodl bindings: a backing that host-based replication places on recovery. */
package com.vmware.vim.binding.dr.vimext;

public class HbrBackingLocator extends DeviceBackingLocator {

   public HbrBackingLocator() {
   }
}
