/* Stand-in for the vmodl bindings: the placement of a raw device mapping on recovery. */
package com.vmware.vim.binding.dr.vimext;

public class RdmBackingLocator extends DiskBackingLocator {

   public RdmBackingLocator() {
   }
}
