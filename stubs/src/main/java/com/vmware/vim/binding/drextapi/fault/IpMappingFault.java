/* Stand-in for the vmodl bindings: a subnet rule is not valid. */
package com.vmware.vim.binding.drextapi.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class IpMappingFault extends MethodFault {
}
