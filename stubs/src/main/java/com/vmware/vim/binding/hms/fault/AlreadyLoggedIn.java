/* Stand-in for the vmodl bindings: the session is already logged in to the paired server. */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyLoggedIn extends MethodFault {
}
