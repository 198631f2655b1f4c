/* Stand-in for the vmodl bindings: how a customization gives a network card its IPv4 address. */
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IpGenerator extends DataObjectImpl {

   public IpGenerator() {
   }
}
