/* Stand-in for the vmodl bindings: replication API version 12 with the internal types. */
package com.vmware.vim.binding.hms.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.hms.version.version12.class})
public @interface version12 {
}
