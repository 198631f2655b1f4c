/* Stand-in for the vmodl bindings: replication API version 18 (bearer tokens for paired servers). */
package com.vmware.vim.binding.hms.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version12.class})
public @interface version18 {
}
