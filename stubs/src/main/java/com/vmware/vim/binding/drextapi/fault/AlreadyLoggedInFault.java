/* Stand-in for the vmodl bindings: the session is already logged in. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyLoggedInFault extends MethodFault {
}
