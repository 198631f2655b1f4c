/* Stand-in for the vmodl bindings: replication API version 18 with the internal types. */
package com.vmware.vim.binding.hms.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.hms.version.version18.class, version12.class})
public @interface version18 {
}
