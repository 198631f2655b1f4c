/* Stand-in for the vmodl bindings: the root object of an inventory service. */
package com.vmware.vim.binding.dataservice;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Service extends ManagedObject {
}
