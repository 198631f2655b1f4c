/* Stand-in for the vmodl bindings: the site is not paired. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class RemoteSiteNotEnabled extends MethodFault {
}
