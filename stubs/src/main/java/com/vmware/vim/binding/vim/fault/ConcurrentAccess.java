/* Stand-in for the vmodl bindings: another operation changes the object at the same time. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ConcurrentAccess extends MethodFault {
}
