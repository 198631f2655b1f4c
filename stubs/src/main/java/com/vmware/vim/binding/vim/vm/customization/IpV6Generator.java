/* Stand-in for the vmodl bindings: how a customization gives a network card an IPv6 address. */
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IpV6Generator extends DataObjectImpl {

   public IpV6Generator() {
   }
}
