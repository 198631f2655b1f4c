/* Stand-in for the vmodl bindings: the call was canceled by another call. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class RequestCanceled extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}
