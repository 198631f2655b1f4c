/* Stand-in for the vmodl bindings: disaster-recovery API version 12 with the internal types. */
package com.vmware.vim.binding.dr.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.dr.version.version12.class})
public @interface version12 {
}
