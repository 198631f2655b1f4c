/* Stand-in for the vmodl bindings: a string argument, e.g. a name, is too long. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class StringArgumentTooLong extends MethodFault {
}
