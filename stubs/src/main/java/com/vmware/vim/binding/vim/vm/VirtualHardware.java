/* Stand-in for the vmodl bindings: the virtual hardware of a virtual machine. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;

public class VirtualHardware extends DataObjectImpl {

   private VirtualDevice[] device;

   public VirtualDevice[] getDevice() {
      return device;
   }

   public void setDevice(VirtualDevice[] device) {
      this.device = device;
   }
}
