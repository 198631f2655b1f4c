/* Stand-in for the vmodl bindings: the NetBIOS configuration of a guest network interface. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class NetBIOSConfigInfo extends DataObjectImpl {

   public NetBIOSConfigInfo() {
   }
}
