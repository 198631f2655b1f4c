/* Stand-in for the vmodl bindings: the version of the core vmodl and the PropertyCollector. */
package com.vmware.vim.binding.vmodl.query.version;

public @interface version1 {
}
