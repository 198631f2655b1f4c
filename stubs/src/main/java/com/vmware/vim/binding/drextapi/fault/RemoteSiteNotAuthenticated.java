/* Stand-in for the vmodl bindings: the session is not logged in to the paired site. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class RemoteSiteNotAuthenticated extends MethodFault {
}
