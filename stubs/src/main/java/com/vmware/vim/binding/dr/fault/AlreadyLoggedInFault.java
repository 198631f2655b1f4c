/* Stand-in for the vmodl bindings: the session is already logged in to the remote site. */
package com.vmware.vim.binding.dr.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyLoggedInFault extends MethodFault {
}
