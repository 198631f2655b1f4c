/* Stand-in for the vmodl bindings: the locale is not known. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidLocale extends MethodFault {
}
