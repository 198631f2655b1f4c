/* Stand-in for the vmodl bindings: the first supported replication API version. */
package com.vmware.vim.binding.hms.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vim.version.version10.class})
public @interface version12 {
}
