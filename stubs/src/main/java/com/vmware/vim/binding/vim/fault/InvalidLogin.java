/* Stand-in for the vmodl bindings: the user name or password is wrong. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidLogin extends MethodFault {
}
