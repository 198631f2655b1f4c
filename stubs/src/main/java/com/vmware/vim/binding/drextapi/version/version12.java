/* Stand-in for the vmodl bindings: public disaster-recovery API version 12. */
package com.vmware.vim.binding.drextapi.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version11.class})
public @interface version12 {
}
