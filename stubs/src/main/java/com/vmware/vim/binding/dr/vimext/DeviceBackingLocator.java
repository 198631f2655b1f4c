/* Stand-in for the vmodl bindings: where a device backing is placed on recovery. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DeviceBackingLocator extends DataObjectImpl {

   public DeviceBackingLocator() {
   }
}
