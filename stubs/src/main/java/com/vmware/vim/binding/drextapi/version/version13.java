/* Stand-in for the vmodl bindings: public disaster-recovery API version 13. */
package com.vmware.vim.binding.drextapi.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version12.class})
public @interface version13 {
}
