/* Stand-in for the vmodl bindings: disaster-recovery API version 15. */
package com.vmware.vim.binding.dr.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version12.class})
public @interface version15 {
}
