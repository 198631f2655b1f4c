/* Stand-in for the vmodl bindings: the inventory service call needs a logged-in session. */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotAuthenticatedFault extends RuntimeFault {
}
